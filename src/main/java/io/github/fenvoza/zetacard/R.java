package io.github.fenvoza.zetacard;

public final class R {
    private R() {
    }

    public static final class color {
        public static int zeta_black = 2130837512;

        private color() {
        }
    }

    public static final class drawable {
        public static int author_avatar = 2130968576;

        public static int ic_github = 2130968583;

        public static int ic_pencil = 2130968600;

        public static int ic_launcher_foreground = 2130968584;

        public static int ic_launcher_monochrome = 2130968585;

        public static int zeta_wordmark = 2130968599;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int cards_count = 2131296256;

        public static int message_backup_exported = 2131296257;

        public static int message_backup_imported = 2131296258;

        public static int message_cards_found = 2131296259;

        public static int message_designs_migrated = 2131296260;

        private plurals() {
        }
    }

    public static final class string {
        public static int about_author = 2131361792;

        public static int about_description = 2131361793;

        public static int about_license = 2131361794;

        public static int about_license_link = 2131361795;

        public static int about_releases = 2131361796;

        public static int about_report = 2131361797;

        public static int about_version = 2131361798;

        public static int action_cancel = 2131361799;

        public static int action_change_design = 2131361800;

        public static int action_check_again = 2131361801;

        public static int action_choose_design = 2131361802;

        public static int action_close = 2131361803;

        public static int action_continue = 2131361804;

        public static int action_copy = 2131361805;

        public static int action_export = 2131361806;

        public static int action_more = 2131361807;

        public static int action_open_wallet = 2131361808;

        public static int action_rename_card = 2131361809;

        public static int action_restore = 2131361810;

        public static int action_retry = 2131361811;

        public static int action_save = 2131361812;

        public static int action_scan_wallet = 2131361813;

        public static int action_source_code = 2131361814;

        public static int adjust_brightness = 2131361815;

        public static int adjust_shade = 2131361816;

        public static int app_name = 2131361820;

        public static int caption_summary = 2131361828;

        public static int caption_title = 2131361829;

        public static int card_default_name = 2131361830;

        public static int cards_title = 2131361831;

        public static int crop_adjust = 2131361834;

        public static int crop_apply = 2131361835;

        public static int crop_hint = 2131361836;

        public static int crop_mode_crop = 2131361837;

        public static int crop_mode_stretch = 2131361838;

        public static int crop_photo_description = 2131361839;

        public static int crop_reset = 2131361840;

        public static int crop_title = 2131361841;

        public static int crop_zoom = 2131361842;

        public static int empty_message = 2131361846;

        public static int empty_root_hint = 2131361847;

        public static int empty_title = 2131361848;

        public static int label_original = 2131361851;

        public static int label_your_design = 2131361852;

        public static int language_system = 2131361853;

        public static int language_title = 2131361854;

        public static int legacy_done_message = 2131361855;

        public static int legacy_done_title = 2131361856;

        public static int legacy_open_settings = 2131361857;

        public static int legacy_pending_message = 2131361858;

        public static int legacy_pending_progress = 2131361859;

        public static int legacy_pending_title = 2131361860;

        public static int logs_title = 2131361861;

        public static int menu_about = 2131361935;

        public static int menu_backup = 2131361936;

        public static int menu_language = 2131361937;

        public static int menu_logs = 2131361938;

        public static int menu_restore_backup = 2131361939;

        public static int message_artwork_applied = 2131361940;

        public static int message_backup_export_failed = 2131361941;

        public static int message_backup_import_failed = 2131361942;

        public static int message_backup_invalid = 2131361943;

        public static int message_browser_unavailable = 2131361944;

        public static int message_image_open_failed = 2131361945;

        public static int message_image_too_large = 2131361946;

        public static int message_logs_export_failed = 2131361947;

        public static int message_logs_exported = 2131361948;

        public static int message_no_new_cards = 2131361949;

        public static int message_pending_sync = 2131361950;

        public static int message_restore_failed = 2131361951;

        public static int message_restored = 2131361952;

        public static int message_save_failed = 2131361953;

        public static int message_settings_unavailable = 2131361954;

        public static int message_wallet_unavailable = 2131361955;

        public static int module_description = 2131361956;

        public static int picker_from_photos = 2131361959;

        public static int picker_presets = 2131361960;

        public static int picker_title = 2131361961;

        public static int placeholder_add_design = 2131361962;

        public static int placeholder_open_wallet = 2131361963;

        public static int placeholder_unavailable = 2131361964;

        public static int rename_label = 2131361967;

        public static int rename_title = 2131361968;

        public static int restore_message = 2131361969;

        public static int restore_title = 2131361970;

        public static int scan_message = 2131361971;

        public static int scan_title = 2131361972;

        public static int status_active = 2131361978;

        public static int status_checking = 2131361980;

        public static int status_granted = 2131361981;

        public static int status_module_active = 2131361982;

        public static int status_module_inactive = 2131361983;

        public static int status_not_granted = 2131361984;

        public static int status_original = 2131361985;

        public static int status_pending_apply = 2131361986;

        public static int status_pending_restore = 2131361987;

        public static int status_scope_added = 2131361988;

        public static int status_scope_missing = 2131361989;

        public static int stretch_apply = 2131361990;

        public static int stretch_hint = 2131361991;

        public static int stretch_photo_description = 2131361992;

        public static int welcome_lsposed_detail = 2131361998;

        public static int welcome_lsposed_title = 2131361999;

        public static int welcome_required = 2131362000;

        public static int welcome_root_detail = 2131362001;

        public static int welcome_root_title = 2131362002;

        public static int welcome_scope_detail = 2131362003;

        public static int welcome_scope_title = 2131362004;

        public static int welcome_subtitle = 2131362005;

        public static int welcome_title = 2131362006;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZetaCard = 2131427337;

        private style() {
        }
    }

    public static final class xml {
        public static int _generated_res_locale_config = 2131558400;

        private xml() {
        }
    }
}
