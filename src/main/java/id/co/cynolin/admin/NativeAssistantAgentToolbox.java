/*
 * Dispatches each assistant tool call to one of twelve tool modules, or to
 * NativeAssistantAgentTools when none accepts the name, across three stages: prepare, review and
 * commit. prepare takes the tool name, arguments and intent directly. review and commit take only
 * a JSON object and read the tool name from its "tool" field, so a call reaches the same module in
 * a later stage only if that field is carried through. All three methods run the same ordered
 * chain of supported() checks and pass the host through unchanged. No state is kept between calls,
 * and nothing here checks that review follows prepare or that commit follows review; each method
 * routes whatever object it is given.
 */
package id.co.cynolin.admin;

import org.json.JSONObject;

/**
 * Routes assistant tool calls through prepare, review and commit. Each call goes to the first
 * module whose supported() accepts the tool name, with NativeAssistantAgentTools as the fallback.
 */
final class NativeAssistantAgentToolbox {
    /**
     * Holds only static routing methods, so no instance is ever created.
     */
    private NativeAssistantAgentToolbox() {
    }

    /**
     * The check order here must match review and commit, so one tool reaches the same module in
     * all three stages. If two modules accept a name, the earlier one wins.
     */
    static JSONObject prepare(
        NativeFeatureHost host,
        String tool,
        JSONObject arguments,
        String intent
    ) throws Exception {
        // The 83 modules come before the 81 and 80 ones, so they take any tool name they share
        // with those.
        if (NativeAssistantAgentManagementTools83.supported(tool)) {
            // Each branch returns as soon as a module accepts the name, so the supported() checks
            // after it are never run for that call.
            return NativeAssistantAgentManagementTools83.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        if (NativeAssistantAgentLocalTools83.supported(tool)) {
            return NativeAssistantAgentLocalTools83.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        if (NativeAssistantAgentOfficeTools83.supported(tool)) {
            return NativeAssistantAgentOfficeTools83.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        if (NativeAssistantAgentSupplyTools83.supported(tool)) {
            return NativeAssistantAgentSupplyTools83.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        // The result of the chosen module is returned as is; the router neither inspects nor
        // alters it.
        if (NativeAssistantAgentInventoryTools81.supported(tool)) {
            return NativeAssistantAgentInventoryTools81.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        if (NativeAssistantAgentSupplyActions81.supported(tool)) {
            return NativeAssistantAgentSupplyActions81.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        if (NativeAssistantAgentPlanActions81.supported(tool)) {
            return NativeAssistantAgentPlanActions81.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        if (NativeAssistantAgentAttendanceTools81.supported(tool)) {
            return NativeAssistantAgentAttendanceTools81.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        // The unnumbered planning and field modules are checked after all the 81 modules, so a
        // name they share with any of those goes to the 81 module.
        if (NativeAssistantAgentPlanningTools.supported(tool)) {
            return NativeAssistantAgentPlanningTools.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        if (NativeAssistantAgentFieldTools.supported(tool)) {
            return NativeAssistantAgentFieldTools.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        if (NativeAssistantAgentSupplyTools80.supported(tool)) {
            return NativeAssistantAgentSupplyTools80.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        // This is the last supported() check. A name accepted only by this module is first tested
        // against the eleven modules above it. An unknown name is tested against all twelve before
        // it drops through to the fallback.
        if (NativeAssistantAgentRecordTools.supported(tool)) {
            return NativeAssistantAgentRecordTools.prepare(
                host,
                tool,
                arguments,
                intent
            );
        }
        // Any tool that no module above accepts ends here, including an empty name.
        return NativeAssistantAgentTools.prepare(
            host,
            tool,
            arguments,
            intent
        );
    }

    /**
     * Routes a prepared call back to the module that prepared it, using the call's "tool" field.
     */
    static JSONObject review(
        NativeFeatureHost host,
        JSONObject call
    ) throws Exception {
        // A missing "tool" field reads as "". It then falls through to the last handler unless a
        // module accepts "".
        String tool = call.optString("tool");
        // Review gets no intent or arguments from the router. Whatever the module needs from
        // prepare must already be inside the call object it receives.
        if (NativeAssistantAgentManagementTools83.supported(tool)) {
            return NativeAssistantAgentManagementTools83.review(
                host,
                call
            );
        }
        if (NativeAssistantAgentLocalTools83.supported(tool)) {
            return NativeAssistantAgentLocalTools83.review(host, call);
        }
        if (NativeAssistantAgentOfficeTools83.supported(tool)) {
            return NativeAssistantAgentOfficeTools83.review(host, call);
        }
        if (NativeAssistantAgentSupplyTools83.supported(tool)) {
            return NativeAssistantAgentSupplyTools83.review(host, call);
        }
        if (NativeAssistantAgentInventoryTools81.supported(tool)) {
            return NativeAssistantAgentInventoryTools81.review(
                host,
                call
            );
        }
        if (NativeAssistantAgentSupplyActions81.supported(tool)) {
            return NativeAssistantAgentSupplyActions81.review(
                host,
                call
            );
        }
        if (NativeAssistantAgentPlanActions81.supported(tool)) {
            return NativeAssistantAgentPlanActions81.review(
                host,
                call
            );
        }
        if (NativeAssistantAgentAttendanceTools81.supported(tool)) {
            return NativeAssistantAgentAttendanceTools81.review(
                host,
                call
            );
        }
        if (NativeAssistantAgentPlanningTools.supported(tool)) {
            return NativeAssistantAgentPlanningTools.review(
                host,
                call
            );
        }
        if (NativeAssistantAgentFieldTools.supported(tool)) {
            return NativeAssistantAgentFieldTools.review(
                host,
                call
            );
        }
        if (NativeAssistantAgentSupplyTools80.supported(tool)) {
            return NativeAssistantAgentSupplyTools80.review(
                host,
                call
            );
        }
        if (NativeAssistantAgentRecordTools.supported(tool)) {
            return NativeAssistantAgentRecordTools.review(host, call);
        }
        // This is reached with no supported() check, so it alone decides what happens to a call
        // whose "tool" field is missing or names a tool no module accepts.
        return NativeAssistantAgentTools.review(host, call);
    }

    /**
     * Routes a reviewed call to the module that reviewed it. Both the tool and the review hash
     * come from the review object.
     */
    static JSONObject commit(
        NativeFeatureHost host,
        JSONObject review
    ) throws Exception {
        // optString also turns a non-string "tool" value, such as a number, into its string form
        // before the checks. If the object a module returned from review has no "tool" field,
        // commit routes to the fallback even though a module handled review.
        String tool = review.optString("tool");
        // Read once and handed unchanged to whichever module commits. A missing hash is passed on
        // as "".
        String hash = review.optString("reviewHash");
        // Keep this chain in the same order as prepare and review. A module added to only one
        // chain would split a call's stages across different handlers.
        if (NativeAssistantAgentManagementTools83.supported(tool)) {
            // The hash is passed alongside the whole review object, so the module receives it both
            // as an argument and still inside review.
            return NativeAssistantAgentManagementTools83.commit(
                host,
                review,
                hash
            );
        }
        if (NativeAssistantAgentLocalTools83.supported(tool)) {
            return NativeAssistantAgentLocalTools83.commit(
                host,
                review,
                hash
            );
        }
        if (NativeAssistantAgentOfficeTools83.supported(tool)) {
            return NativeAssistantAgentOfficeTools83.commit(
                host,
                review,
                hash
            );
        }
        if (NativeAssistantAgentSupplyTools83.supported(tool)) {
            return NativeAssistantAgentSupplyTools83.commit(
                host,
                review,
                hash
            );
        }
        if (NativeAssistantAgentInventoryTools81.supported(tool)) {
            return NativeAssistantAgentInventoryTools81.commit(
                host,
                review,
                hash
            );
        }
        if (NativeAssistantAgentSupplyActions81.supported(tool)) {
            return NativeAssistantAgentSupplyActions81.commit(
                host,
                review,
                hash
            );
        }
        if (NativeAssistantAgentPlanActions81.supported(tool)) {
            return NativeAssistantAgentPlanActions81.commit(
                host,
                review,
                hash
            );
        }
        // Commit checks the same twelve modules in the same order as review. A name that matched
        // this module at review time lands here again only if its supported() answer has not
        // changed in between.
        if (NativeAssistantAgentAttendanceTools81.supported(tool)) {
            return NativeAssistantAgentAttendanceTools81.commit(
                host,
                review,
                hash
            );
        }
        if (NativeAssistantAgentPlanningTools.supported(tool)) {
            return NativeAssistantAgentPlanningTools.commit(
                host,
                review,
                hash
            );
        }
        if (NativeAssistantAgentFieldTools.supported(tool)) {
            return NativeAssistantAgentFieldTools.commit(
                host,
                review,
                hash
            );
        }
        if (NativeAssistantAgentSupplyTools80.supported(tool)) {
            return NativeAssistantAgentSupplyTools80.commit(
                host,
                review,
                hash
            );
        }
        if (NativeAssistantAgentRecordTools.supported(tool)) {
            return NativeAssistantAgentRecordTools.commit(
                host,
                review,
                hash
            );
        }
        // Like the review fallback, this takes every tool name that no module claims. It receives
        // the same hash argument the modules would have received.
        return NativeAssistantAgentTools.commit(host, review, hash);
    }
}
