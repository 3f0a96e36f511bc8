package id.co.cynolin.admin;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeScrollPosition {
    private static final WeakHashMap<View, String> ANCHORS = new WeakHashMap<>();
    private static final String STATE = "native.viewport.v1";

    private Snapshot previous;
    private Page active;

    static <T extends View> T anchor(T view, String key) {
        if (view != null && key != null && !key.isBlank())
            ANCHORS.put(view, key);
        return view;
    }

    void beforeRender() {
        if (active != null) {
            previous = active.snapshot();
            active.cancelRestore();
            active = null;
        }
    }

    Page open(Context context, String scope) {
        active = new Page(context, scope, previous != null && scope.equals(previous.scope) ? previous : null);
        return active;
    }

    void ready(Page page, ViewGroup body, BooleanSupplier current) {
        page.prepare(body, () -> active == page && current.getAsBoolean());
    }

    void save(Bundle state) {
        var snapshot = active == null ? previous : active.snapshot();
        if (snapshot != null)
            state.putString(STATE, snapshot.json());
    }

    void restore(Bundle state) {
        if (state != null)
            previous = Snapshot.read(state.getString(STATE, ""));
    }

    private static final class Snapshot {
        final String scope;
        final int y;
        final List<Mark> marks;

        Snapshot(String scope, int y, List<Mark> marks) {
            this.scope = scope;
            this.y = Math.max(0, y);
            this.marks = marks;
        }

        String json() {
            var array = new JSONArray();
            for (var mark : marks)
                array.put(NativePlanning.obj("key", mark.key(), "offset", mark.offset()));
            return NativePlanning.obj("scope", scope, "y", y, "marks", array).toString();
        }

        static Snapshot read(String json) {
            try {
                if (json == null || json.isBlank() || json.length() > 16_000)
                    return null;
                var object = new JSONObject(json);
                var scope = object.optString("scope");
                if (scope.isBlank() || scope.length() > 2_000)
                    return null;
                var array = object.optJSONArray("marks");
                var marks = new ArrayList<Mark>();
                if (array != null) {
                    for (int index = 0; index < Math.min(12, array.length()); index++) {
                        var item = array.optJSONObject(index);
                        if (item == null)
                            continue;
                        var key = item.optString("key");
                        if (!key.isBlank() && key.length() <= 360)
                            marks.add(new Mark(key, item.optInt("offset")));
                    }
                }
                return new Snapshot(scope, Math.min(10_000_000, object.optInt("y", 0)), marks);
            } catch (Exception exception) {
                return null;
            }
        }
    }

    private record Mark(String key, int offset) {
    }

    static final class Page extends ScrollView {
        private final String scope;
        private Snapshot pending;
        private ViewGroup body;
        private BooleanSupplier current;
        private ViewTreeObserver.OnPreDrawListener restore;
        private boolean applied;
        private boolean holdingFocus = true;

        Page(Context context, String scope, Snapshot pending) {
            super(context);
            this.scope = scope;
            this.pending = pending;
            setFillViewport(true);
            setSaveFromParentEnabled(false);
            setFocusableInTouchMode(true);
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            requestFocus();
        }

        private Snapshot snapshot() {
            if (pending != null)
                return pending;
            if (body == null || getHeight() == 0)
                return new Snapshot(scope, getScrollY(), List.of());
            var visible = candidates();
            var viewport = getHeight();
            visible.removeIf(candidate -> candidate.bottom() <= 0 || candidate.top() >= viewport);
            visible.sort(Comparator.comparingInt(candidate -> Math.abs(candidate.top())));
            var marks = new ArrayList<Mark>();
            for (var candidate : visible) {
                if (marks.size() >= 12)
                    break;
                marks.add(new Mark(candidate.key(), candidate.top()));
            }
            return new Snapshot(scope, getScrollY(), marks);
        }

        private ArrayList<Candidate> candidates() {
            var result = new ArrayList<Candidate>();
            if (body == null)
                return result;
            var seen = new HashMap<String, Integer>();
            var viewport = new int[2];
            getLocationInWindow(viewport);
            collect(body, true, result, seen, viewport[1]);
            return result;
        }

        private void collect(View view, boolean root, List<Candidate> result, Map<String, Integer> seen, int viewport) {
            if (view.getVisibility() != View.VISIBLE)
                return;
            var key = ANCHORS.get(view);
            if (key == null && view.getParent() == body) {
                var description = view.getContentDescription();
                if (description != null && !description.toString().isBlank())
                    key = "content:" + description;
                else if (view instanceof TextView text && !text.getText().toString().isBlank())
                    key = "text:" + text.getText();
                else
                    key = "view:" + view.getClass().getName();
            }
            if (key != null) {
                if (key.length() > 300)
                    key = key.substring(0, 300);
                var occurrence = seen.getOrDefault(key, 0);
                seen.put(key, occurrence + 1);
                var location = new int[2];
                view.getLocationInWindow(location);
                result.add(new Candidate(key + "\u0001" + occurrence,
                        location[1] - viewport,
                        location[1] - viewport + view.getHeight()));
            }
            if (view instanceof ViewGroup group) {
                for (int index = 0; index < group.getChildCount(); index++)
                    collect(group.getChildAt(index), false, result, seen, viewport);
            }
        }

        private void prepare(ViewGroup viewBody, BooleanSupplier ready) {
            body = viewBody;
            current = ready;
            restore = () -> {
                var check = current;
                if (check == null || !check.getAsBoolean()) {
                    cancelRestore();
                    return true;
                }
                if (getHeight() == 0 || viewBody.getHeight() == 0)
                    return true;
                if (pending == null) {
                    finishRestore();
                    return true;
                }
                if (!applied) {
                    var target = pending.y;
                    var matches = candidates();
                    var found = false;
                    for (var mark : pending.marks) {
                        for (var candidate : matches) {
                            if (mark.key().equals(candidate.key())) {
                                target = getScrollY() + candidate.top() - mark.offset();
                                found = true;
                                break;
                            }
                        }
                        if (found)
                            break;
                    }
                    var maximum = Math.max(0, viewBody.getHeight() + getPaddingTop() + getPaddingBottom() - getHeight());
                    scrollTo(0, Math.max(0, Math.min(maximum, target)));
                    applied = true;
                    return false;
                }
                finishRestore();
                return true;
            };
            getViewTreeObserver().addOnPreDrawListener(restore);
        }

        private void finishRestore() {
            if (restore != null && getViewTreeObserver().isAlive())
                getViewTreeObserver().removeOnPreDrawListener(restore);
            restore = null;
            pending = null;
            holdingFocus = false;
            setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }

        private void cancelRestore() {
            finishRestore();
        }

        @Override
        public void requestChildFocus(View child, View focused) {
            if (!holdingFocus)
                super.requestChildFocus(child, focused);
        }

        @Override
        public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
            return !holdingFocus && super.requestChildRectangleOnScreen(child, rect, immediate);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                cancelRestore();
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_SCROLL)
                cancelRestore();
            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                cancelRestore();
            return super.dispatchKeyEvent(event);
        }

        @Override
        protected void onDetachedFromWindow() {
            cancelRestore();
            super.onDetachedFromWindow();
        }
    }

    private record Candidate(String key, int top, int bottom) {
    }
}
