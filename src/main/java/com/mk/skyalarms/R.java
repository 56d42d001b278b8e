package com.mk.skyalarms;

/**
 * Reference to project-local resources referenced from code or descriptors.
 */
public final class R {

    /* Colors */
    public static final class color {
        public static int black = 2131034145;
        public static int sky_bg = 2131034879;
        public static int sky_surface = 2131034883;
        public static int sky_surface2 = 2131034884;
        public static int sky_accent = 2131034878;
        public static int sky_blue = 2131034880;
        public static int sky_green = 2131034881;
        public static int sky_warn = 2131034887;
        public static int sky_text = 2131034885;
        public static int sky_text_dim = 2131034886;
        public static int sky_on_badge = 2131034882;
        public static int white = 2131034896;

        private color() {}
    }

    /* Drawables */
    public static final class drawable {
        public static int ic_notif = 2131165342;
        public static int logo_mark = 2131165345;
        public static int logo_wordmark = 2131165346;
        public static int ic_nav_alarm = 2131165339;
        public static int ic_nav_times = 2131165341;
        public static int ic_nav_rest = 2131165340;
        public static int badge_zone = 2131165307;
        public static int badge_utc = 2131165306;
        public static int badge_local = 2131165305;
        public static int ic_launcher_background = 2131165331;

        private drawable() {}
    }

    /* Menus */
    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {}
    }

    /* Layouts */
    public static final class layout {
        public static int activity_alarm_ring = 2131427356;
        public static int activity_main = 2131427357;
        public static int item_alarm = 2131427377;
        public static int item_warning = 2131427380;
        public static int dialog_edit_alarm = 2131427374;
        public static int item_empty = 2131427378;
        public static int item_zone_dropdown = 2131427381;
        public static int panel_times = 2131427440;
        public static int item_rest_slot = 2131427379;
        public static int panel_rest = 2131427439;

        private layout() {}
    }

    public static final class id {
        public static int ringName = 2131231173;
        public static int ringLocal = 2131231172;
        public static int ringUtc = 2131231175;
        public static int ringRoot = 2131231174;

        public static int rootScroll = 2131231176;
        public static int clockLocal = 2131230863;
        public static int clockUtc = 2131230864;
        public static int syncStatus = 2131231251;
        public static int btnSync = 2131230836;
        public static int nextAlarmLine = 2131231094;
        public static int armedHint = 2131230808;
        public static int warnings = 2131231321;
        public static int alarmsPanel = 2131230796;
        public static int mainScroll = 2131231021;
        public static int headerBlock = 2131230961;
        public static int contentCol = 2131230873;
        public static int bottomNav = 2131230826;
        public static int timesPanel = 2131231287;
        public static int restPanel = 2131231162;
        public static int navAlarms = 2131231081;
        public static int navTimes = 2131231083;
        public static int navRest = 2131231082;
        public static int alarmContainer = 2131230795;
        public static int btnAdd = 2131230831;
        public static int appFooter = 2131230806;

        public static int itemRoot = 2131230986;
        public static int itemBadge = 2131230982;
        public static int itemName = 2131230984;
        public static int itemTime = 2131230989;
        public static int itemDate = 2131230983;
        public static int itemRepeat = 2131230985;
        public static int itemStatus = 2131230987;
        public static int itemSwitch = 2131230988;

        public static int editName = 2131230919;
        public static int btnPickTime = 2131230834;
        public static int btnPickDate = 2131230833;
        public static int repeatGroup = 2131231156;
        public static int repOnce = 2131231155;
        public static int repDaily = 2131231154;
        public static int btnDismiss = 2131230832;
        public static int btnSnooze = 2131230835;
        public static int snoozeGroup = 2131231224;
        public static int snooze5 = 2131231222;
        public static int snooze9 = 2131231223;
        public static int snooze15 = 2131231221;
        public static int switchArmed = 2131231250;
        public static int previewText = 2131231144;

        public static int refZone = 2131231153;
        public static int refLocal = 2131231151;
        public static int refUtc = 2131231152;
        public static int refGroup = 2131231150;
        public static int position = 2131231141;
        public static int sunGroup = 2131231248;
        public static int takeOff = 2131231266;
        public static int landing = 2131231010;
        public static int periods2 = 2131231137;
        public static int periods3 = 2131231138;
        public static int periods4 = 2131231139;
        public static int nightFrom = 2131231096;
        public static int nightTo = 2131231097;
        public static int fixedGroup = 2131230943;
        public static int fixedZone = 2131230946;
        public static int fixedLocal = 2131230944;
        public static int fixedUtc = 2131230945;
        public static int timesCalc = 2131231284;
        public static int timesNote = 2131231286;
        public static int timesDate = 2131231285;

        public static int zoneInput = 2131231331;

        public static int restFromSector = 2131231160;
        public static int restStart = 2131231166;
        public static int restEnd = 2131231159;
        public static int restResults = 2131231165;
        public static int timesResult = 2131231288;
        public static int restHandover = 2131231161;
        public static int restPeriods = 2131231163;
        public static int restPlan = 2131231164;

        public static int slotAlarm = 2131231212;
        public static int slotTitle = 2131231216;
        public static int slotLength = 2131231213;
        public static int slotLocal = 2131231214;
        public static int slotTimes = 2131231215;

        public static int nightBasis = 2131231095;
        public static int basisSun = 2131230818;
        public static int basisFixed = 2131230817;

        public static int calcPad = 2131230842;
        public static int calcTape = 2131230843;
        public static int calcEntry = 2131230839;
        public static int calcTotal = 2131230844;
        public static int calcForms = 2131230840;
        public static int calcNote = 2131230841;

        public static int restDate = 2131231158;

        public static int blockOff = 2131230822;
        public static int blockOn = 2131230823;

        public static int k1 = 2131230994;
        public static int k2 = 2131230995;
        public static int k3 = 2131230996;
        public static int k4 = 2131230997;
        public static int k5 = 2131230998;
        public static int k6 = 2131230999;
        public static int k7 = 2131231000;
        public static int k8 = 2131231001;
        public static int k9 = 2131231002;
        public static int k0 = 2131230993;
        public static int kPlus = 2131231008;
        public static int kMinus = 2131231007;
        public static int kDot = 2131231005;
        public static int kEquals = 2131231006;
        public static int kClear = 2131231004;
        public static int kBack = 2131231003;
        public static int adderInput = 2131230792;
        public static int adderResult = 2131230793;
        public static int adderTotal = 2131230794;
        public static int adderClear = 2131230791;

        private id() {}
    }

    /* Strings */
    public static final class string {
        public static int app_name = 2131755051;
        public static int tagline = 2131755314;
        public static int brand_open_site = 2131755064;
        public static int device_time_status = 2131755094;
        public static int sync_now = 2131755309;
        public static int syncing = 2131755313;
        public static int synced_fresh = 2131755311;
        public static int synced_aging = 2131755310;
        public static int synced_stale = 2131755312;
        public static int sync_failed = 2131755308;
        public static int time_synced = 2131755315;
        public static int dst_note = 2131755096;
        public static int footer_site = 2131755108;
        public static int footer_line = 2131755107;
        public static int next_alarm = 2131755234;
        public static int no_alarm_set = 2131755236;
        public static int rings_in = 2131755291;
        public static int in_past = 2131755123;
        public static int under_a_minute = 2131755323;
        public static int ago_day = 2131755045;
        public static int ago_hour = 2131755046;
        public static int ago_min = 2131755047;
        public static int missed_at = 2131755166;
        public static int alarms_heading = 2131755048;
        public static int add_alarm = 2131755035;
        public static int empty_hint = 2131755098;
        public static int armed = 2131755053;
        public static int armed_hint = 2131755054;
        public static int switch_desc = 2131755307;
        public static int exact_warning = 2131755103;
        public static int overlay_warning = 2131755246;
        public static int max_alarms = 2131755165;
        public static int volume_warning = 2131755327;
        public static int new_alarm = 2131755233;
        public static int edit_alarm = 2131755097;
        public static int name_hint = 2131755229;
        public static int pick_time = 2131755256;
        public static int pick_date = 2131755255;
        public static int repeat_label = 2131755265;
        public static int once = 2131755242;
        public static int daily = 2131755089;
        public static int date_daily = 2131755090;
        public static int dismiss = 2131755095;
        public static int snooze = 2131755300;
        public static int save = 2131755292;
        public static int cancel = 2131755082;
        public static int delete = 2131755092;
        public static int pick_time_title = 2131755257;
        public static int snooze_for = 2131755302;
        public static int snooze_min = 2131755303;
        public static int snooze_min_short = 2131755304;
        public static int snoozed_until = 2131755305;
        public static int snooze_cancelled = 2131755301;
        public static int saved_off = 2131755293;
        public static int deleted_alarm = 2131755093;
        public static int undo = 2131755324;
        public static int now = 2131755241;
        public static int local_label = 2131755126;
        public static int utc_label = 2131755326;
        public static int local_heading = 2131755125;
        public static int utc_heading = 2131755325;
        public static int nav_alarms = 2131755230;
        public static int nav_times = 2131755232;
        public static int nav_rest = 2131755231;
        public static int overlay_title = 2131755245;
        public static int overlay_msg = 2131755244;
        public static int open_settings = 2131755243;
        public static int exact_alarm_title = 2131755102;
        public static int exact_alarm_msg = 2131755101;
        public static int default_alarm_name = 2131755091;
        public static int channel_name = 2131755084;
        public static int channel_desc = 2131755083;
        public static int preview_line1 = 2131755259;
        public static int preview_line2 = 2131755260;
        public static int adder_heading = 2131755037;
        public static int adder_hint = 2131755038;
        public static int adder_result = 2131755043;
        public static int adder_total = 2131755044;
        public static int adder_clear = 2131755036;
        public static int calc_plus = 2131755072;
        public static int calc_minus = 2131755071;
        public static int calc_back = 2131755065;
        public static int calc_clear = 2131755066;
        public static int calc_dot = 2131755067;
        public static int calc_zero = 2131755074;
        public static int calc_invalid = 2131755070;
        public static int adder_placeholder = 2131755041;
        public static int adder_paste_heading = 2131755040;
        public static int adder_nothing = 2131755039;
        public static int adder_rejected = 2131755042;
        public static int calc_hint = 2131755069;
        public static int calc_total_label = 2131755073;
        public static int calc_equals = 2131755068;
        public static int and_more = 2131755049;
        public static int times_heading = 2131755317;
        public static int times_calc = 2131755316;
        public static int zone_hint = 2131755329;
        public static int ref_utc = 2131755262;
        public static int times_pairs_hint = 2131755321;
        public static int position_hint = 2131755258;
        public static int hint_position = 2131755119;
        public static int hint_landing = 2131755115;
        public static int periods_2 = 2131755252;
        public static int periods_3 = 2131755253;
        public static int periods_4 = 2131755254;
        public static int block_label = 2131755057;
        public static int hint_block_on = 2131755113;
        public static int hint_block_off = 2131755112;
        public static int hint_minutes = 2131755116;
        public static int trip_label = 2131755322;
        public static int hint_takeoff = 2131755121;
        public static int ref_local = 2131755261;
        public static int ref_zone = 2131755263;
        public static int zone_unresolved = 2131755330;
        public static int zone_fallback = 2131755328;
        public static int times_need_input = 2131755318;
        public static int times_need_position = 2131755320;
        public static int times_need_night_window = 2131755319;
        public static int hint_night_from = 2131755117;
        public static int hint_night_to = 2131755118;
        public static int res_trip = 2131755269;
        public static int res_day = 2131755267;
        public static int res_night = 2131755268;
        public static int res_block = 2131755266;
        public static int rest_heading = 2131755276;
        public static int rest_from_sector = 2131755274;
        public static int rest_summary = 2131755288;
        public static int rest_disclaimer = 2131755273;
        public static int rest_plan = 2131755280;
        public static int rest_slot = 2131755285;
        public static int rest_slot_local = 2131755286;
        public static int rest_slot_times = 2131755287;
        public static int rest_alarm_name = 2131755270;
        public static int rest_window_label = 2131755290;
        public static int hint_start_z = 2131755120;
        public static int hint_end_z = 2131755114;
        public static int rest_handover_label = 2131755275;
        public static int rest_periods_label = 2131755279;
        public static int rest_bad_handover = 2131755272;
        public static int rest_need_sector = 2131755277;
        public static int rest_need_window = 2131755278;
        public static int rest_sector_too_short = 2131755283;
        public static int rest_set_alarm = 2131755284;
        public static int rest_alarm_set = 2131755271;
        public static int rest_window_hint = 2131755289;
        public static int rest_sector_title = 2131755282;
        public static int rest_sector_msg = 2131755281;

        public static int note_polar_day = 2131755239;
        public static int note_polar_night = 2131755240;
        public static int night_basis_label = 2131755235;
        public static int basis_sun = 2131755056;
        public static int basis_fixed = 2131755055;
        public static int note_night_basis_sun = 2131755238;
        public static int note_night_basis_fixed = 2131755237;
        public static int reference_label = 2131755264;
        public static int fsi_title = 2131755110;
        public static int fsi_msg = 2131755109;

        private string() {}
    }

    /* Styles */
    public static final class style {
        public static int Theme_SkyAlarms = 2131821183;
        public static int Theme_SkyAlarms_TimePicker = 2131821186;
        public static int Theme_SkyAlarms_Ring = 2131821185;
        public static int Theme_SkyAlarms_Picker = 2131821184;
        public static int SkySectionHeading = 2131820956;
        public static int SkyNavIndicator = 2131820954;
        public static int SkyPickerButton = 2131820955;
        public static int SkyDialogTextButton = 2131820948;
        public static int SkyKeyBase = 2131820950;
        public static int SkyKeyDigit = 2131820951;
        public static int SkyKeyOp = 2131820953;
        public static int SkyKeyEquals = 2131820952;
        public static int SkyCard = 2131820947;
        public static int SkyTimeField = 2131820957;
        public static int SkyFieldLabel = 2131820949;

        private style() {}
    }

    /* Mipmaps */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_monochrome = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {}
    }

    /* XML resources */
    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }

    private R() {}
}
