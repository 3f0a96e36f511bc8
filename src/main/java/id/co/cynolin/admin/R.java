package id.co.cynolin.admin;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int camera_sheet_enter = 0x7f010000;
        public static int camera_sheet_exit = 0x7f010001;

        private anim() {
        }
    }

    public static final class color {
        public static int dm_background = 0x7f020000;
        public static int dm_blue = 0x7f020001;
        public static int dm_brand_blue = 0x7f020002;
        public static int dm_button_text = 0x7f020003;
        public static int dm_control_line = 0x7f020004;
        public static int dm_control_text = 0x7f020005;
        public static int dm_disabled = 0x7f020006;
        public static int dm_focus = 0x7f020007;
        public static int dm_glass_edge = 0x7f020008;
        public static int dm_ink = 0x7f020009;
        public static int dm_line = 0x7f02000a;
        public static int dm_muted = 0x7f02000b;
        public static int dm_navy = 0x7f02000c;
        public static int dm_pale = 0x7f02000d;
        public static int dm_primary_ripple = 0x7f02000e;
        public static int dm_primary_text = 0x7f02000f;
        public static int dm_red = 0x7f020010;
        public static int dm_ripple = 0x7f020011;
        public static int dm_surface = 0x7f020012;

        private color() {
        }
    }

    public static final class drawable {
        public static int dash_arrow_right = 0x7f030000;
        public static int dash_chart_no_axes_combined = 0x7f030001;
        public static int dash_chevron_down = 0x7f030002;
        public static int dash_chevron_right = 0x7f030003;
        public static int dash_circle_alert = 0x7f030004;
        public static int dash_clipboard_check = 0x7f030005;
        public static int dash_clipboard_list = 0x7f030006;
        public static int dash_fuel = 0x7f030007;
        public static int dash_hard_hat = 0x7f030008;
        public static int dash_house = 0x7f030009;
        public static int dash_map = 0x7f03000a;
        public static int dash_map_pin = 0x7f03000b;
        public static int dash_package = 0x7f03000c;
        public static int dash_user_round = 0x7f03000d;
        public static int dash_wrench = 0x7f03000e;
        public static int delta_logo = 0x7f03000f;
        public static int dept_civil = 0x7f030010;
        public static int dept_finance = 0x7f030011;
        public static int dept_geology = 0x7f030012;
        public static int dept_hr = 0x7f030013;
        public static int dept_infrastructure = 0x7f030014;
        public static int dept_logistics = 0x7f030015;
        public static int dept_plantation = 0x7f030016;
        public static int dept_procurement = 0x7f030017;
        public static int dm_company_glass_wallpaper = 0x7f030018;
        public static int dm_glass_backdrop = 0x7f030019;
        public static int dm_glass_button = 0x7f03001a;
        public static int dm_glass_dialog_surface = 0x7f03001b;
        public static int dm_glass_input = 0x7f03001c;
        public static int dm_glass_primary_button = 0x7f03001d;
        public static int dm_starfield_poster88 = 0x7f03001e;
        public static int google_g = 0x7f03001f;
        public static int ui_fuel_pump = 0x7f030020;
        public static int ui_role_admin = 0x7f030021;
        public static int ui_role_delivery = 0x7f030022;
        public static int ui_role_driver = 0x7f030023;
        public static int ui_role_fleet = 0x7f030024;
        public static int ui_role_leadership = 0x7f030025;
        public static int ui_role_mechanic = 0x7f030026;
        public static int ui_role_operator = 0x7f030027;
        public static int ui_role_pic = 0x7f030028;
        public static int ui_role_procurement = 0x7f030029;
        public static int ui_role_qc = 0x7f03002a;
        public static int ui_role_warehouse = 0x7f03002b;
        public static int ui_spare_parts = 0x7f03002c;

        private drawable() {
        }
    }

    public static final class layout {
        public static int native_spinner_item = 0x7f040000;

        private layout() {
        }
    }

    public static final class raw {
        public static int dm_app_background88 = 0x7f050000;

        private raw() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;
        public static int CameraSheetAnimation = 0x7f060001;
        public static int CameraSheetTheme = 0x7f060002;
        public static int DeltaGlassBody = 0x7f060003;
        public static int DeltaGlassButton = 0x7f060004;
        public static int DeltaGlassCaption = 0x7f060005;
        public static int DeltaGlassCheckBox = 0x7f060006;
        public static int DeltaGlassDialogButton = 0x7f060007;
        public static int DeltaGlassDialogPrimaryButton = 0x7f060008;
        public static int DeltaGlassDialogTheme = 0x7f060009;
        public static int DeltaGlassEditText = 0x7f06000a;
        public static int DeltaGlassTitle = 0x7f06000b;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f070000;

        private xml() {
        }
    }
}
