/*
 * Holds only int constants that name views, plus a private constructor, so there is no state, no
 * other member and no call order to respect. The constants form two runs, each sorted by name; the
 * second run's values fill the holes left in the first, so reading values in declaration order
 * climbs to 2131296927 and then drops back to 2131296332 at bt_confirm. To find the owner of a
 * value, search both runs, or take value minus 2131296256 as its index and look among names that
 * sort next to it.
 */
package com.galnenor.iot.lilly;

/**
 * View ID constants, one per android:id name in the app's layouts and libraries. Every value is a
 * static final int, so javac copies it into each class that reads it. Editing a value here does
 * nothing for classes already compiled against the old one. Each value must also match the ID the
 * resource table gives that view, or findViewById finds no view. Values follow the Android
 * 0xPPTTEEEE form: package byte 0x7F, type byte 0x09, and an entry index in the low 16 bits.
 */
public final class ViewIds {
    /**
     * Lowest entry in the table. 2131296256 is 0x7F090000, which is entry index 0. TOP_START at
     * 2131296267 is 0x7F09000B, entry 11.
     */
    public static final int ALT = 2131296256;
    /**
     * All-uppercase names come first because 'A' to 'Z' have lower character codes than any
     * lowercase letter, which is why BOTTOM_END at 2131296257 precedes
     * accessibility_action_clickable_span at 2131296268.
     */
    public static final int BOTTOM_END = 2131296257;
    public static final int BOTTOM_START = 2131296258;
    public static final int CTRL = 2131296259;
    public static final int FILL = 2131296260;
    public static final int FUNCTION = 2131296261;
    public static final int META = 2131296262;
    public static final int SHIFT = 2131296263;
    public static final int STROKE = 2131296264;
    public static final int SYM = 2131296265;
    public static final int TOP_END = 2131296266;
    public static final int TOP_START = 2131296267;
    /**
     * The numbered series is ordered as strings, not as numbers, so _10 through _19 fall between
     * _1 and _2. Adding an offset to _0 does not give the entry with that number. For example, _0
     * + 2 = 2131296271, which is _10, not _2.
     */
    public static final int accessibility_action_clickable_span = 2131296268;
    /**
     * _0 is 2131296269, one above accessibility_action_clickable_span, because after the shared
     * "accessibility_" prefix "action_" sorts before "custom_" ('a' before 'c').
     */
    public static final int accessibility_custom_action_0 = 2131296269;
    public static final int accessibility_custom_action_1 = 2131296270;
    /**
     * _10 directly follows _1 because a name that is a prefix of another sorts first; the same
     * rule puts _20 right after _2 and _30 right after _3.
     */
    public static final int accessibility_custom_action_10 = 2131296271;
    public static final int accessibility_custom_action_11 = 2131296272;
    public static final int accessibility_custom_action_12 = 2131296273;
    public static final int accessibility_custom_action_13 = 2131296274;
    public static final int accessibility_custom_action_14 = 2131296275;
    public static final int accessibility_custom_action_15 = 2131296276;
    public static final int accessibility_custom_action_16 = 2131296277;
    public static final int accessibility_custom_action_17 = 2131296278;
    public static final int accessibility_custom_action_18 = 2131296279;
    public static final int accessibility_custom_action_19 = 2131296280;
    /**
     * _2 is 2131296281, eleven above _1 (2131296270), because _10 to _19 sort between them.
     */
    public static final int accessibility_custom_action_2 = 2131296281;
    /**
     * Within one decade the step is 1, so _20 to _29 equal 2131296262 + N (N = 29 gives
     * 2131296291), while _10 to _19 equal 2131296261 + N (N = 19 gives 2131296280); the offset
     * changes from decade to decade, so no single formula covers the series.
     */
    public static final int accessibility_custom_action_20 = 2131296282;
    public static final int accessibility_custom_action_21 = 2131296283;
    public static final int accessibility_custom_action_22 = 2131296284;
    public static final int accessibility_custom_action_23 = 2131296285;
    public static final int accessibility_custom_action_24 = 2131296286;
    public static final int accessibility_custom_action_25 = 2131296287;
    public static final int accessibility_custom_action_26 = 2131296288;
    public static final int accessibility_custom_action_27 = 2131296289;
    public static final int accessibility_custom_action_28 = 2131296290;
    public static final int accessibility_custom_action_29 = 2131296291;
    /**
     * _3 is 2131296292, after _20 through _29. _30 and _31 then come before _4.
     */
    public static final int accessibility_custom_action_3 = 2131296292;
    /**
     * _30 and _31 are 2131296293 and 2131296294, and _4 follows at 2131296295. From _4 to _9 the
     * values are 2131296291 + N, so _9 is 2131296300, the last of the 32 custom action IDs _0 to
     * _31.
     */
    public static final int accessibility_custom_action_30 = 2131296293;
    public static final int accessibility_custom_action_31 = 2131296294;
    public static final int accessibility_custom_action_4 = 2131296295;
    public static final int accessibility_custom_action_5 = 2131296296;
    public static final int accessibility_custom_action_6 = 2131296297;
    public static final int accessibility_custom_action_7 = 2131296298;
    public static final int accessibility_custom_action_8 = 2131296299;
    public static final int accessibility_custom_action_9 = 2131296300;
    /**
     * action_bar at 2131296301, index 45, follows every accessibility entry because "acc" sorts
     * before "act" ('c' before 't').
     */
    public static final int action_bar = 2131296301;
    public static final int action_bar_activity_content = 2131296302;
    public static final int action_bar_container = 2131296303;
    public static final int action_bar_root = 2131296304;
    public static final int action_bar_spinner = 2131296305;
    public static final int action_bar_subtitle = 2131296306;
    public static final int action_bar_title = 2131296307;
    public static final int action_container = 2131296308;
    public static final int action_context_bar = 2131296309;
    public static final int action_divider = 2131296310;
    public static final int action_image = 2131296311;
    public static final int action_menu_divider = 2131296312;
    public static final int action_menu_presenter = 2131296313;
    public static final int action_mode_bar = 2131296314;
    public static final int action_mode_bar_stub = 2131296315;
    public static final int action_mode_close_button = 2131296316;
    public static final int action_text = 2131296317;
    /**
     * actions (2131296318) comes after action_text (2131296317) and the whole action_ block
     * because '_' (0x5F) has a lower code than 's'.
     */
    public static final int actions = 2131296318;
    public static final int activity_chooser_view_content = 2131296319;
    public static final int add = 2131296320;
    /**
     * alertTitle (2131296321) precedes alertpicker (2131296322): order follows character codes,
     * and uppercase 'T' is lower than lowercase 'p', so mixed-case names do not sort as a
     * dictionary would.
     */
    public static final int alertTitle = 2131296321;
    public static final int alertpicker = 2131296322;
    public static final int all = 2131296323;
    public static final int always = 2131296324;
    public static final int async = 2131296325;
    public static final int auto = 2131296326;
    public static final int barrier = 2131296327;
    public static final int beginning = 2131296328;
    public static final int blocking = 2131296329;
    public static final int bottom = 2131296330;
    public static final int bottomBtnLayout = 2131296331;
    /**
     * There is a gap here: bottomBtnLayout is 2131296331 and this is 2131296333. The missing
     * 2131296332 is bt_confirm, declared in the second run further down. Declaration order is not
     * value order, so look up a value before treating it as unused.
     */
    public static final int bt_connect = 2131296333;
    /**
     * bt_date_time is 2131296335; the skipped 2131296334 is bt_continue in the second run, which
     * sorts between bt_connect and bt_date_time.
     */
    public static final int bt_date_time = 2131296335;
    public static final int bt_login = 2131296336;
    public static final int bt_logout = 2131296337;
    /**
     * bt_retry jumps from bt_logout's 2131296337 to 2131296340; bt_ok (2131296338) and bt_order
     * (2131296339) in the second run take the two values between.
     */
    public static final int bt_retry = 2131296340;
    public static final int bt_role = 2131296341;
    public static final int bt_temp = 2131296342;
    public static final int bt_trial = 2131296343;
    /**
     * Every bt_ name comes before every btn_ name because '_' has a lower code than 'n'; bt_trial
     * (2131296343) is the last bt_ value and btn_cancel_dialog (2131296344) the first btn_ one.
     */
    public static final int btn_cancel_dialog = 2131296344;
    /**
     * btn_cancel_dialog is 2131296344 and btn_confirm 2131296346; the value between them belongs
     * to btn_chart in the second run.
     */
    public static final int btn_confirm = 2131296346;
    public static final int btn_confirm_dialog = 2131296347;
    /**
     * btn_continue is 2131296349 because btn_connect in the second run holds 2131296348; likewise
     * btn_done at 2131296351 leaves 2131296350 to btn_create_number.
     */
    public static final int btn_continue = 2131296349;
    public static final int btn_done = 2131296351;
    public static final int btn_other_click = 2131296352;
    public static final int btn_pop_window_cancel = 2131296353;
    /**
     * btn_sure at 2131296355 skips btn_print (2131296354), and buttonPanel at 2131296357 skips
     * btn_trial_confirm (2131296356), both declared in the second run.
     */
    public static final int btn_sure = 2131296355;
    public static final int buttonPanel = 2131296357;
    public static final int button_back = 2131296358;
    public static final int button_scan = 2131296359;
    public static final int cancel_button = 2131296360;
    public static final int capture_container = 2131296361;
    public static final int capture_crop_view = 2131296362;
    public static final int capture_mask_bottom = 2131296363;
    public static final int capture_mask_left = 2131296364;
    public static final int capture_mask_right = 2131296365;
    public static final int capture_mask_top = 2131296366;
    public static final int capture_preview = 2131296367;
    public static final int capture_restart_scan = 2131296368;
    public static final int capture_scan_line = 2131296369;
    public static final int capture_scan_result = 2131296370;
    public static final int center = 2131296371;
    public static final int center_horizontal = 2131296372;
    public static final int center_vertical = 2131296373;
    public static final int chains = 2131296374;
    /**
     * checkbox is 2131296376 after chains at 2131296374; the missing 2131296375 is chart_view from
     * the second run, "char" sorting between "chai" and "chec".
     */
    public static final int checkbox = 2131296376;
    public static final int checked = 2131296377;
    public static final int chip = 2131296378;
    /**
     * chip1 to chip3 follow chip directly (2131296378 to 2131296381), and chip_group comes next at
     * 2131296382 because digits have lower codes than '_'.
     */
    public static final int chip1 = 2131296379;
    public static final int chip2 = 2131296380;
    public static final int chip3 = 2131296381;
    public static final int chip_group = 2131296382;
    public static final int chronometer = 2131296383;
    public static final int ck_delete = 2131296384;
    public static final int ck_reset_start = 2131296385;
    public static final int clear_text = 2131296386;
    public static final int clip_horizontal = 2131296387;
    public static final int clip_vertical = 2131296388;
    public static final int collapseActionView = 2131296389;
    public static final int confirm_button = 2131296390;
    public static final int container = 2131296391;
    public static final int container_express_info_normal = 2131296392;
    public static final int container_info_company = 2131296393;
    public static final int container_info_contacts = 2131296394;
    public static final int container_info_phone = 2131296395;
    public static final int container_info_receiver = 2131296396;
    public static final int container_order_status = 2131296397;
    public static final int container_scrollview = 2131296398;
    public static final int container_search = 2131296399;
    public static final int content = 2131296400;
    public static final int contentPanel = 2131296401;
    public static final int coordinator = 2131296402;
    public static final int custom = 2131296403;
    public static final int customPanel = 2131296404;
    public static final int cut = 2131296405;
    public static final int date_picker = 2131296406;
    public static final int date_picker_actions = 2131296407;
    public static final int date_time_picker = 2131296408;
    public static final int decor_content_parent = 2131296409;
    public static final int default_activity_button = 2131296410;
    public static final int design_bottom_sheet = 2131296411;
    public static final int design_menu_item_action_area = 2131296412;
    public static final int design_menu_item_action_area_stub = 2131296413;
    public static final int design_menu_item_text = 2131296414;
    public static final int design_navigation_view = 2131296415;
    public static final int dialog_button = 2131296416;
    public static final int dialog_item_tv = 2131296417;
    public static final int dialog_tv_content = 2131296418;
    public static final int dialog_tv_title = 2131296419;
    public static final int dimensions = 2131296420;
    public static final int direct = 2131296421;
    public static final int disableHome = 2131296422;
    public static final int diver_container = 2131296423;
    public static final int dropdown_menu = 2131296424;
    public static final int edit_query = 2131296425;
    public static final int end = 2131296426;
    public static final int enterAlways = 2131296427;
    public static final int enterAlwaysCollapsed = 2131296428;
    public static final int et_container = 2131296429;
    public static final int et_container_id = 2131296430;
    public static final int et_content = 2131296431;
    /**
     * et_email is 2131296433; 2131296432 is et_courier_id in the second run. et_psw at 2131296436
     * likewise leaves 2131296435 to et_mmc_id.
     */
    public static final int et_email = 2131296433;
    public static final int et_id = 2131296434;
    public static final int et_psw = 2131296436;
    public static final int et_search = 2131296437;
    public static final int et_username = 2131296438;
    public static final int exitUntilCollapsed = 2131296439;
    public static final int expand_activities_button = 2131296440;
    public static final int expanded_menu = 2131296441;
    public static final int fade = 2131296442;
    /**
     * Java names are case-sensitive, so fill and FILL are separate constants with separate values:
     * 2131296443 here, 2131296260 for FILL. The same holds for any two names that differ only in
     * case.
     */
    public static final int fill = 2131296443;
    public static final int fill_horizontal = 2131296444;
    public static final int fill_vertical = 2131296445;
    public static final int filled = 2131296446;
    public static final int first = 2131296447;
    public static final int fitToContents = 2131296448;
    public static final int fixed = 2131296449;
    public static final int fl_account = 2131296450;
    public static final int fl_battery = 2131296451;
    public static final int fl_chang_app = 2131296452;
    public static final int fl_change_region = 2131296453;
    public static final int fl_language = 2131296454;
    public static final int fl_local_record = 2131296455;
    public static final int fl_print_qr = 2131296456;
    public static final int fl_reset_start_time = 2131296457;
    public static final int fl_temp_unit = 2131296458;
    public static final int fl_version = 2131296459;
    public static final int floating = 2131296460;
    public static final int forever = 2131296461;
    public static final int four = 2131296462;
    public static final int fragment_container = 2131296463;
    public static final int fragment_container_view_tag = 2131296464;
    public static final int fragment_container_vp = 2131296465;
    public static final int ghost_view = 2131296466;
    public static final int ghost_view_holder = 2131296467;
    public static final int gone = 2131296468;
    /**
     * group_divider is 2131296470 and gone is 2131296468; 2131296469 is grid_number_his in the
     * second run, since "gri" sorts before "gro".
     */
    public static final int group_divider = 2131296470;
    public static final int group_temp_unit = 2131296471;
    public static final int groups = 2131296472;
    public static final int hideable = 2131296473;
    public static final int home = 2131296474;
    public static final int homeAsUp = 2131296475;
    public static final int icon = 2131296476;
    public static final int icon_group = 2131296477;
    public static final int ifRoom = 2131296478;
    public static final int image = 2131296479;
    public static final int info = 2131296480;
    public static final int invisible = 2131296481;
    public static final int italic = 2131296482;
    public static final int item_recyclerView = 2131296483;
    public static final int item_touch_helper_previous_elevation = 2131296484;
    public static final int iv_add = 2131296485;
    public static final int iv_clear_search = 2131296486;
    public static final int iv_container_id = 2131296487;
    public static final int iv_container_scan = 2131296488;
    /**
     * iv_goods_arrow at 2131296490 leaves 2131296489 to iv_courier_arrow, and iv_result at
     * 2131296493 leaves 2131296491 and 2131296492 to iv_mmc_arrow and iv_report_alarm_status, all
     * in the second run.
     */
    public static final int iv_goods_arrow = 2131296490;
    public static final int iv_result = 2131296493;
    public static final int iv_right_arrow = 2131296494;
    public static final int iv_scan = 2131296495;
    public static final int iv_scan_container = 2131296496;
    /**
     * The widest gap in this stretch: iv_scan_container is 2131296496 and iv_title_bar_start
     * 2131296502. The five values between are iv_scan_courier, iv_scan_mmc, iv_set_end_time,
     * iv_set_start_time and iv_title_bar_end, all in the second run; iv_title_bar_end precedes
     * _start because 'e' sorts before 's'.
     */
    public static final int iv_title_bar_start = 2131296502;
    public static final int labeled = 2131296503;
    public static final int largeLabel = 2131296504;
    public static final int layout_time_section = 2131296505;
    public static final int left = 2131296506;
    public static final int line1 = 2131296507;
    public static final int line3 = 2131296508;
    public static final int line_view = 2131296509;
    /**
     * listMode (2131296510) sorts before list_item (2131296511) because uppercase 'M' has a lower
     * code than '_'.
     */
    public static final int listMode = 2131296510;
    public static final int list_item = 2131296511;
    public static final int ll_all_content = 2131296512;
    public static final int ll_container = 2131296513;
    public static final int ll_email_address = 2131296514;
    public static final int ll_parent_orders_info = 2131296515;
    public static final int ll_receiver_check_msg = 2131296516;
    /**
     * ll_receiver_check_msg is 2131296516 and ll_web_content 2131296518; 2131296517 is
     * ll_tv_upload_layout in the second run.
     */
    public static final int ll_web_content = 2131296518;
    public static final int login_parent = 2131296519;
    public static final int lv_containers = 2131296520;
    public static final int lv_devices = 2131296521;
    public static final int lv_items = 2131296522;
    public static final int lv_nedd_reset_record = 2131296523;
    public static final int lv_nums = 2131296524;
    public static final int lv_orders = 2131296525;
    public static final int lv_pop_window = 2131296526;
    public static final int lv_receive_record = 2131296527;
    public static final int masked = 2131296528;
    public static final int message = 2131296529;
    public static final int middle = 2131296530;
    public static final int mini = 2131296531;
    public static final int month_grid = 2131296532;
    public static final int month_navigation_bar = 2131296533;
    public static final int month_navigation_fragment_toggle = 2131296534;
    public static final int month_navigation_next = 2131296535;
    public static final int month_navigation_previous = 2131296536;
    public static final int month_title = 2131296537;
    public static final int msg_tv = 2131296538;
    public static final int mtrl_calendar_day_selector_frame = 2131296539;
    public static final int mtrl_calendar_days_of_week = 2131296540;
    public static final int mtrl_calendar_frame = 2131296541;
    public static final int mtrl_calendar_main_pane = 2131296542;
    public static final int mtrl_calendar_months = 2131296543;
    public static final int mtrl_calendar_selection_frame = 2131296544;
    public static final int mtrl_calendar_text_input_frame = 2131296545;
    public static final int mtrl_calendar_year_selector_frame = 2131296546;
    public static final int mtrl_card_checked_layer_id = 2131296547;
    public static final int mtrl_child_content_container = 2131296548;
    public static final int mtrl_internal_children_alpha_tag = 2131296549;
    public static final int mtrl_motion_snapshot_view = 2131296550;
    public static final int mtrl_picker_fullscreen = 2131296551;
    public static final int mtrl_picker_header = 2131296552;
    public static final int mtrl_picker_header_selection_text = 2131296553;
    public static final int mtrl_picker_header_title_and_selection = 2131296554;
    public static final int mtrl_picker_header_toggle = 2131296555;
    public static final int mtrl_picker_text_input_date = 2131296556;
    public static final int mtrl_picker_text_input_range_end = 2131296557;
    public static final int mtrl_picker_text_input_range_start = 2131296558;
    public static final int mtrl_picker_title_text = 2131296559;
    public static final int multiply = 2131296560;
    public static final int navigation_header_container = 2131296561;
    public static final int neg_btn = 2131296562;
    public static final int never = 2131296563;
    public static final int noScroll = 2131296564;
    public static final int none = 2131296565;
    public static final int normal = 2131296566;
    public static final int notification_background = 2131296567;
    public static final int notification_main_column = 2131296568;
    public static final int notification_main_column_container = 2131296569;
    public static final int numberpicker_input = 2131296570;
    public static final int off = 2131296571;
    public static final int on = 2131296572;
    public static final int outline = 2131296573;
    public static final int packed = 2131296574;
    public static final int paired_devices = 2131296575;
    public static final int parallax = 2131296576;
    public static final int parent = 2131296577;
    public static final int parentPanel = 2131296578;
    public static final int parent_add_container = 2131296579;
    public static final int parent_add_device = 2131296580;
    public static final int parent_add_email = 2131296581;
    public static final int parent_add_nums = 2131296582;
    public static final int parent_btn = 2131296583;
    public static final int parent_change_psw = 2131296584;
    public static final int parent_change_role = 2131296585;
    public static final int parent_container = 2131296586;
    public static final int parent_courier = 2131296587;
    public static final int parent_end_time = 2131296588;
    public static final int parent_et_email = 2131296589;
    public static final int parent_express_info = 2131296590;
    public static final int parent_goods_mmc = 2131296591;
    public static final int parent_goods_type = 2131296592;
    /**
     * parent_matrix at 2131296594 skips 2131296593, which is parent_his in the second run.
     */
    public static final int parent_matrix = 2131296594;
    public static final int parent_multi_device = 2131296595;
    public static final int parent_multi_order = 2131296596;
    public static final int parent_select = 2131296597;
    /**
     * parent_select is 2131296597 and parent_type 2131296602; the four values between are
     * parent_set_end_time, parent_set_high, parent_set_low and parent_set_start_time in the second
     * run, in that order, since "sele" sorts before "set".
     */
    public static final int parent_type = 2131296602;
    public static final int password_toggle = 2131296603;
    /**
     * pb_doing is 2131296605 after password_toggle at 2131296603; 2131296604 is pb_data_percent,
     * which sorts before pb_doing ('a' before 'o'). peekHeight at 2131296608 likewise leaves
     * 2131296607 to pdf_area.
     */
    public static final int pb_doing = 2131296605;
    public static final int pb_loading = 2131296606;
    public static final int peekHeight = 2131296608;
    public static final int percent = 2131296609;
    public static final int picker_area = 2131296610;
    public static final int pin = 2131296611;
    public static final int point = 2131296612;
    public static final int pos_btn = 2131296613;
    public static final int progress_circular = 2131296614;
    public static final int progress_horizontal = 2131296615;
    public static final int progress_trial = 2131296616;
    public static final int radio = 2131296617;
    public static final int radio_unit_first = 2131296618;
    public static final int radio_unit_second = 2131296619;
    public static final int rb_china = 2131296620;
    public static final int rb_japan = 2131296621;
    public static final int rb_overseas = 2131296622;
    public static final int rb_us = 2131296623;
    public static final int rbt_receiver = 2131296624;
    public static final int rbt_sender = 2131296625;
    public static final int rg_language = 2131296626;
    public static final int rg_region = 2131296627;
    public static final int right = 2131296628;
    public static final int right_icon = 2131296629;
    public static final int right_side = 2131296630;
    public static final int rl_item_order = 2131296631;
    public static final int rl_log = 2131296632;
    public static final int rl_result = 2131296633;
    public static final int rounded = 2131296634;
    public static final int row_index_key = 2131296635;
    public static final int save_non_transition_alpha = 2131296636;
    public static final int save_overlay_view = 2131296637;
    public static final int scale = 2131296638;
    public static final int screen = 2131296639;
    public static final int scroll = 2131296640;
    /**
     * scrollIndicatorDown, scrollIndicatorUp, scrollView, scroll_container, scroll_view and
     * scrollable run from 2131296641 to 2131296646 in that order: uppercase letters come before
     * '_', and '_' before lowercase 'a'.
     */
    public static final int scrollIndicatorDown = 2131296641;
    public static final int scrollIndicatorUp = 2131296642;
    public static final int scrollView = 2131296643;
    public static final int scroll_container = 2131296644;
    public static final int scroll_view = 2131296645;
    public static final int scrollable = 2131296646;
    public static final int search_badge = 2131296647;
    public static final int search_bar = 2131296648;
    public static final int search_button = 2131296649;
    public static final int search_close_btn = 2131296650;
    public static final int search_edit_frame = 2131296651;
    public static final int search_go_btn = 2131296652;
    public static final int search_mag_icon = 2131296653;
    public static final int search_plate = 2131296654;
    public static final int search_src_text = 2131296655;
    public static final int search_voice_btn = 2131296656;
    public static final int second = 2131296657;
    public static final int select_dialog_listview = 2131296658;
    public static final int selected = 2131296659;
    public static final int shortcut = 2131296660;
    public static final int showCustom = 2131296661;
    public static final int showHome = 2131296662;
    public static final int showTitle = 2131296663;
    public static final int skipCollapsed = 2131296664;
    public static final int slide = 2131296665;
    public static final int smallLabel = 2131296666;
    public static final int snackbar_action = 2131296667;
    public static final int snackbar_text = 2131296668;
    public static final int snap = 2131296669;
    public static final int snapMargins = 2131296670;
    public static final int spacer = 2131296671;
    public static final int special_effects_controller_view_tag = 2131296672;
    public static final int split_action_bar = 2131296673;
    public static final int spread = 2131296674;
    public static final int spread_inside = 2131296675;
    public static final int src_atop = 2131296676;
    public static final int src_in = 2131296677;
    public static final int src_over = 2131296678;
    public static final int standard = 2131296679;
    public static final int start = 2131296680;
    public static final int stretch = 2131296681;
    public static final int sub_title = 2131296682;
    public static final int submenuarrow = 2131296683;
    public static final int submit_area = 2131296684;
    public static final int sw_chang_app = 2131296685;
    public static final int swipe_refresher = 2131296686;
    public static final int switch_flash_light = 2131296687;
    public static final int tabMode = 2131296688;
    public static final int tag_accessibility_actions = 2131296689;
    public static final int tag_accessibility_clickable_spans = 2131296690;
    public static final int tag_accessibility_heading = 2131296691;
    public static final int tag_accessibility_pane_title = 2131296692;
    public static final int tag_screen_reader_focusable = 2131296693;
    public static final int tag_transition_group = 2131296694;
    public static final int tag_unhandled_key_event_manager = 2131296695;
    public static final int tag_unhandled_key_listeners = 2131296696;
    public static final int test_checkbox_android_button_tint = 2131296697;
    public static final int test_checkbox_app_button_tint = 2131296698;
    public static final int test_radiobutton_android_button_tint = 2131296699;
    public static final int test_radiobutton_app_button_tint = 2131296700;
    public static final int text = 2131296701;
    public static final int text2 = 2131296702;
    /**
     * textEnd to textStart, then text_input_*, then textinput_* follow the same code order, 'E'
     * and 'S' below '_' (0x5F), which is below 'i' (0x69); so text_input_end_icon is 2131296707
     * and textinput_counter 2131296709.
     */
    public static final int textEnd = 2131296703;
    public static final int textSpacerNoButtons = 2131296704;
    public static final int textSpacerNoTitle = 2131296705;
    public static final int textStart = 2131296706;
    public static final int text_input_end_icon = 2131296707;
    public static final int text_input_start_icon = 2131296708;
    public static final int textinput_counter = 2131296709;
    public static final int textinput_error = 2131296710;
    public static final int textinput_helper_text = 2131296711;
    public static final int textinput_placeholder = 2131296712;
    public static final int textinput_prefix_text = 2131296713;
    public static final int textinput_suffix_text = 2131296714;
    public static final int third = 2131296715;
    public static final int time = 2131296716;
    public static final int time_picker = 2131296717;
    public static final int title = 2131296718;
    public static final int titleDividerNoCustom = 2131296719;
    public static final int title_bar = 2131296720;
    public static final int title_express = 2131296721;
    public static final int title_goods = 2131296722;
    public static final int title_mmc = 2131296723;
    public static final int title_template = 2131296724;
    public static final int title_tv = 2131296725;
    public static final int top = 2131296726;
    public static final int topPanel = 2131296727;
    public static final int touch_outside = 2131296728;
    public static final int transition_current_scene = 2131296729;
    public static final int transition_layout_save = 2131296730;
    public static final int transition_position = 2131296731;
    public static final int transition_scene_layoutid_cache = 2131296732;
    public static final int transition_transform = 2131296733;
    /**
     * Starts at 2131296735 because 2131296734 is tv_abnormal_status, declared in the second run.
     */
    public static final int tv_about_icon = 2131296735;
    public static final int tv_account = 2131296736;
    /**
     * tv_account is 2131296736 and tv_cn 2131296739; the two values between are tv_alarm_at and
     * tv_average in the second run. tv_company at 2131296741 then leaves 2131296740 to
     * tv_commit_time.
     */
    public static final int tv_cn = 2131296739;
    public static final int tv_company = 2131296741;
    public static final int tv_confirm = 2131296742;
    public static final int tv_container = 2131296743;
    /**
     * tv_container is 2131296743 and tv_curr_temp_unit 2131296747; tv_container_id, tv_courier_id
     * and tv_courier_num from the second run take 2131296744 to 2131296746.
     */
    public static final int tv_curr_temp_unit = 2131296747;
    /**
     * 2131296748 and 2131296749, between tv_curr_temp_unit and tv_default_settings, are
     * tv_data_duration and tv_data_size in the second run.
     */
    public static final int tv_default_settings = 2131296750;
    public static final int tv_delta = 2131296751;
    public static final int tv_email_address = 2131296752;
    public static final int tv_email_address_delete = 2131296753;
    public static final int tv_empty = 2131296754;
    public static final int tv_en = 2131296755;
    /**
     * tv_en is 2131296755 and tv_express_id 2131296759; tv_end_time, tv_expired_tips and
     * tv_express take 2131296756 to 2131296758, tv_express coming first as a prefix of
     * tv_express_id.
     */
    public static final int tv_express_id = 2131296759;
    public static final int tv_forget_psw = 2131296760;
    public static final int tv_goods = 2131296761;
    public static final int tv_goods_name = 2131296762;
    /**
     * tv_goods_name is 2131296762 and tv_info_bar 2131296766; tv_goods_temp_range, tv_goods_type
     * and tv_highest fill 2131296763 to 2131296765.
     */
    public static final int tv_info_bar = 2131296766;
    public static final int tv_item_scan_info = 2131296767;
    public static final int tv_item_value_type = 2131296768;
    public static final int tv_jp = 2131296769;
    public static final int tv_language = 2131296770;
    public static final int tv_local_count = 2131296771;
    /**
     * The six values from 2131296772 to 2131296777 between tv_local_count and tv_mmc_time_title
     * are tv_log_interval, tv_lowest, tv_mkt, tv_mmc, tv_mmc_id and tv_mmc_time, all in the second
     * run.
     */
    public static final int tv_mmc_time_title = 2131296778;
    /**
     * tv_num_his at 2131296781 leaves 2131296779 and 2131296780 to tv_model_num and tv_now_temp.
     */
    public static final int tv_num_his = 2131296781;
    public static final int tv_order_id = 2131296782;
    public static final int tv_pop_list = 2131296783;
    public static final int tv_print_qr = 2131296784;
    public static final int tv_psw = 2131296785;
    public static final int tv_query_type = 2131296786;
    /**
     * tv_receiver (2131296787, second run) sits just below tv_receiver_check_msg as its prefix.
     */
    public static final int tv_receiver_check_msg = 2131296788;
    /**
     * tv_record_mode at 2131296796 follows seven second-run values, 2131296789 to 2131296795:
     * tv_receiver_company, tv_receiver_contacts and tv_receiver_phone, each followed by its _small
     * form, then tv_receiver_small. A _small name lands right after its base name because the base
     * is its prefix.
     */
    public static final int tv_record_mode = 2131296796;
    public static final int tv_record_title = 2131296797;
    /**
     * tv_reset_start_count is 2131296799; 2131296798 is tv_report_created_time from the second
     * run, "rep" sorting before "res".
     */
    public static final int tv_reset_start_count = 2131296799;
    public static final int tv_result_info = 2131296800;
    public static final int tv_result_title = 2131296801;
    public static final int tv_role = 2131296802;
    /**
     * tv_role is 2131296802 and tv_scan_title 2131296805; tv_safe_high and tv_safe_low take
     * 2131296803 and 2131296804.
     */
    public static final int tv_scan_title = 2131296805;
    /**
     * This "_ideal" entry sits between tv_section_delay5 (2131296818) and tv_section_duration0
     * (2131296820), which both appear further down. It is one above the last numbered delay, not a
     * separate range.
     */
    public static final int tv_section_delay_ideal = 2131296819;
    /**
     * Likewise, 2131296840 falls between tv_section_triggered5 (2131296839) and tv_section_zone0
     * (2131296841).
     */
    public static final int tv_section_triggered_ideal = 2131296840;
    /**
     * tv_select_all at 2131296848 comes right after tv_section_zone_ideal (2131296847), the last
     * of the section series, because "sect" sorts before "sele".
     */
    public static final int tv_select_all = 2131296848;
    public static final int tv_select_bind_gateway = 2131296849;
    public static final int tv_select_time = 2131296850;
    public static final int tv_send_result = 2131296851;
    /**
     * tv_send_result is 2131296851 and tv_stop_mode 2131296856; tv_serial_num, tv_start_delay,
     * tv_start_mode and tv_start_time fill 2131296852 to 2131296855. tv_subtitle at 2131296858
     * then leaves 2131296857 to tv_stop_time.
     */
    public static final int tv_stop_mode = 2131296856;
    public static final int tv_subtitle = 2131296858;
    public static final int tv_subtitle_container_id = 2131296859;
    public static final int tv_subtitle_express = 2131296860;
    public static final int tv_subtitle_express_result = 2131296861;
    public static final int tv_success_state = 2131296862;
    public static final int tv_sure = 2131296863;
    public static final int tv_system = 2131296864;
    public static final int tv_tab_courier = 2131296865;
    public static final int tv_tab_mmc = 2131296866;
    public static final int tv_tab_multi_ship = 2131296867;
    public static final int tv_tab_multi_tag = 2131296868;
    public static final int tv_temp_info = 2131296869;
    /**
     * tv_temp_info is 2131296869 and tv_temp_status 2131296871, with tv_temp_range from the second
     * run at 2131296870.
     */
    public static final int tv_temp_status = 2131296871;
    public static final int tv_temperature_showing = 2131296872;
    /**
     * tv_temperature_type (2131296873) sits between tv_temperature_showing and tv_time_duration,
     * and tv_time_space (2131296876) between tv_time_info and tv_tips_message.
     */
    public static final int tv_time_duration = 2131296874;
    public static final int tv_time_info = 2131296875;
    public static final int tv_tips_message = 2131296877;
    /**
     * tv_title is 2131296878 and the next one here is 2131296882. The three values between them
     * belong to tv_title_bar_center, tv_title_bar_left and tv_title_bar_right in the second run.
     */
    public static final int tv_title = 2131296878;
    public static final int tv_title_container_id = 2131296882;
    public static final int tv_title_scan = 2131296883;
    public static final int tv_title_ship = 2131296884;
    public static final int tv_title_tab = 2131296885;
    public static final int tv_title_type = 2131296886;
    /**
     * tv_tw at 2131296888 leaves 2131296887 to tv_trip_description in the second run ("tr" before
     * "tw").
     */
    public static final int tv_tw = 2131296888;
    public static final int tv_type_showing = 2131296889;
    public static final int tv_uncommit_left = 2131296890;
    public static final int tv_unit = 2131296891;
    public static final int tv_upload_status = 2131296892;
    public static final int tv_username = 2131296894;
    public static final int tv_value = 2131296895;
    public static final int tv_value_type = 2131296896;
    public static final int tv_version_about = 2131296898;
    public static final int tv_version_check = 2131296899;
    public static final int unchecked = 2131296901;
    public static final int uniform = 2131296902;
    public static final int unlabeled = 2131296903;
    public static final int up = 2131296904;
    public static final int useLogo = 2131296905;
    /**
     * v_battery (2131296906) comes before valuehigh and valuelow since '_' (0x5F) is lower than
     * 'a' (0x61); valuehigh precedes valuelow only because 'h' sorts before 'l'.
     */
    public static final int v_battery = 2131296906;
    public static final int valuehigh = 2131296907;
    public static final int valuelow = 2131296908;
    public static final int version_check_container = 2131296909;
    public static final int view_offset_helper = 2131296910;
    public static final int view_tree_lifecycle_owner = 2131296911;
    public static final int view_tree_saved_state_registry_owner = 2131296912;
    public static final int view_tree_view_model_store_owner = 2131296913;
    public static final int visible = 2131296914;
    public static final int visible_removing_fragment_view_tag = 2131296915;
    public static final int vs_buttons = 2131296916;
    public static final int vs_calculate_value = 2131296917;
    public static final int vs_default_settings = 2131296918;
    public static final int vs_express_info = 2131296919;
    public static final int vs_process_value = 2131296920;
    public static final int vs_record_section = 2131296921;
    /**
     * withText (2131296922) precedes withinBounds (2131296923) because uppercase 'T' has a lower
     * code than lowercase 'i'.
     */
    public static final int withText = 2131296922;
    public static final int withinBounds = 2131296923;
    public static final int wrap = 2131296924;
    public static final int wrap_content = 2131296925;
    /**
     * Highest entry: 2131296927 is 0x7F09029F, index 671. The 672 constants use indices 0 to 671
     * exactly once each, with no gaps and no duplicates. A duplicate value would make two names
     * resolve to the same view.
     */
    public static final int zero = 2131296926;
    public static final int zero_corner_chip = 2131296927;
    /**
     * From here to the end is a second alphabetical run. Its values fill the gaps left in the run
     * above, so the whole class is dense but each run is sorted only within itself.
     */
    public static final int bt_confirm = 2131296332;
    /**
     * Consecutive entries in this run can be far apart in meaning but close in value: bt_confirm
     * is 2131296332 and bt_continue 2131296334, with bt_connect from the first run between them.
     */
    public static final int bt_continue = 2131296334;
    public static final int bt_ok = 2131296338;
    public static final int bt_order = 2131296339;
    /**
     * btn_chart (2131296345) directly follows bt_order (2131296339) in this run, although five
     * first-run names, bt_retry to btn_cancel_dialog, hold the values between them.
     */
    public static final int btn_chart = 2131296345;
    public static final int btn_connect = 2131296348;
    public static final int btn_create_number = 2131296350;
    public static final int btn_print = 2131296354;
    public static final int btn_trial_confirm = 2131296356;
    /**
     * Because each constant is a compile-time int, it can be a case label in a switch over view
     * IDs; if two names here shared a value, a switch using both as labels would not compile, so
     * unique values matter beyond view lookups.
     */
    public static final int chart_view = 2131296375;
    public static final int et_courier_id = 2131296432;
    public static final int et_mmc_id = 2131296435;
    public static final int grid_number_his = 2131296469;
    public static final int iv_courier_arrow = 2131296489;
    public static final int iv_mmc_arrow = 2131296491;
    public static final int iv_report_alarm_status = 2131296492;
    public static final int iv_scan_courier = 2131296497;
    public static final int iv_scan_mmc = 2131296498;
    public static final int iv_set_end_time = 2131296499;
    public static final int iv_set_start_time = 2131296500;
    /**
     * iv_title_bar_end (2131296501) is one below iv_title_bar_start, which is declared in the
     * first run; the pair is split across the two runs, so search both when matching start and end
     * IDs.
     */
    public static final int iv_title_bar_end = 2131296501;
    public static final int ll_tv_upload_layout = 2131296517;
    public static final int parent_his = 2131296593;
    public static final int parent_set_end_time = 2131296598;
    public static final int parent_set_high = 2131296599;
    public static final int parent_set_low = 2131296600;
    public static final int parent_set_start_time = 2131296601;
    public static final int pb_data_percent = 2131296604;
    public static final int pdf_area = 2131296607;
    public static final int tv_abnormal_status = 2131296734;
    public static final int tv_alarm_at = 2131296737;
    public static final int tv_average = 2131296738;
    public static final int tv_commit_time = 2131296740;
    public static final int tv_container_id = 2131296744;
    public static final int tv_courier_id = 2131296745;
    public static final int tv_courier_num = 2131296746;
    public static final int tv_data_duration = 2131296748;
    public static final int tv_data_size = 2131296749;
    public static final int tv_end_time = 2131296756;
    public static final int tv_expired_tips = 2131296757;
    public static final int tv_express = 2131296758;
    public static final int tv_goods_temp_range = 2131296763;
    public static final int tv_goods_type = 2131296764;
    public static final int tv_highest = 2131296765;
    public static final int tv_log_interval = 2131296772;
    public static final int tv_lowest = 2131296773;
    public static final int tv_mkt = 2131296774;
    public static final int tv_mmc = 2131296775;
    public static final int tv_mmc_id = 2131296776;
    public static final int tv_mmc_time = 2131296777;
    public static final int tv_model_num = 2131296779;
    public static final int tv_now_temp = 2131296780;
    public static final int tv_receiver = 2131296787;
    public static final int tv_receiver_company = 2131296789;
    public static final int tv_receiver_company_small = 2131296790;
    public static final int tv_receiver_contacts = 2131296791;
    public static final int tv_receiver_contacts_small = 2131296792;
    public static final int tv_receiver_phone = 2131296793;
    public static final int tv_receiver_phone_small = 2131296794;
    public static final int tv_receiver_small = 2131296795;
    public static final int tv_report_created_time = 2131296798;
    /**
     * tv_safe_high (2131296803) precedes tv_safe_low (2131296804) only because 'h' sorts before
     * 'l'; the values carry no high or low meaning.
     */
    public static final int tv_safe_high = 2131296803;
    public static final int tv_safe_low = 2131296804;
    /**
     * tv_section_count0 to tv_section_count5 are consecutive, from 2131296806 to 2131296811, and
     * tv_section_count_ideal follows at 2131296812. The delay, duration, status, triggered and
     * zone series below are laid out the same way: six consecutive numbered entries followed by
     * the "_ideal" entry. For delay and triggered, the "_ideal" entry is declared in the run
     * above.
     */
    public static final int tv_section_count0 = 2131296806;
    public static final int tv_section_count1 = 2131296807;
    public static final int tv_section_count2 = 2131296808;
    public static final int tv_section_count3 = 2131296809;
    public static final int tv_section_count4 = 2131296810;
    public static final int tv_section_count5 = 2131296811;
    /**
     * _ideal follows _5 because digits have lower codes than '_', so tv_section_count_ideal lands
     * at 2131296812, one past tv_section_count5.
     */
    public static final int tv_section_count_ideal = 2131296812;
    /**
     * The delay series runs from 2131296813 to 2131296818. Its "_ideal" entry, 2131296819, is
     * declared earlier with the first run.
     */
    public static final int tv_section_delay0 = 2131296813;
    public static final int tv_section_delay1 = 2131296814;
    public static final int tv_section_delay2 = 2131296815;
    public static final int tv_section_delay3 = 2131296816;
    public static final int tv_section_delay4 = 2131296817;
    public static final int tv_section_delay5 = 2131296818;
    /**
     * The duration series starts at 2131296820, right after tv_section_delay_ideal (2131296819);
     * single-digit suffixes make entry N equal the series' _0 value plus N, e.g.
     * tv_section_duration3 = 2131296820 + 3 = 2131296823, unlike the accessibility series above.
     */
    public static final int tv_section_duration0 = 2131296820;
    public static final int tv_section_duration1 = 2131296821;
    public static final int tv_section_duration2 = 2131296822;
    public static final int tv_section_duration3 = 2131296823;
    public static final int tv_section_duration4 = 2131296824;
    public static final int tv_section_duration5 = 2131296825;
    public static final int tv_section_duration_ideal = 2131296826;
    /**
     * status0 is 2131296827, seven above duration0 (2131296820): each series spans six numbered
     * entries plus its _ideal, so the same N in adjacent series differs by 7, e.g. status2
     * 2131296829 against duration2 2131296822.
     */
    public static final int tv_section_status0 = 2131296827;
    public static final int tv_section_status1 = 2131296828;
    public static final int tv_section_status2 = 2131296829;
    public static final int tv_section_status3 = 2131296830;
    public static final int tv_section_status4 = 2131296831;
    public static final int tv_section_status5 = 2131296832;
    public static final int tv_section_status_ideal = 2131296833;
    /**
     * The triggered series runs from 2131296834 to 2131296839. Its "_ideal" entry, 2131296840, is
     * declared earlier.
     */
    public static final int tv_section_triggered0 = 2131296834;
    public static final int tv_section_triggered1 = 2131296835;
    public static final int tv_section_triggered2 = 2131296836;
    public static final int tv_section_triggered3 = 2131296837;
    public static final int tv_section_triggered4 = 2131296838;
    public static final int tv_section_triggered5 = 2131296839;
    /**
     * Across the six series the value is 2131296806 + 7k + N, with k from 0 to 5 for count, delay,
     * duration, status, triggered and zone, and N from 0 to 5, or 6 for _ideal; tv_section_zone4
     * gives 2131296806 + 35 + 4 = 2131296845.
     */
    public static final int tv_section_zone0 = 2131296841;
    public static final int tv_section_zone1 = 2131296842;
    public static final int tv_section_zone2 = 2131296843;
    public static final int tv_section_zone3 = 2131296844;
    public static final int tv_section_zone4 = 2131296845;
    public static final int tv_section_zone5 = 2131296846;
    public static final int tv_section_zone_ideal = 2131296847;
    public static final int tv_serial_num = 2131296852;
    public static final int tv_start_delay = 2131296853;
    public static final int tv_start_mode = 2131296854;
    public static final int tv_start_time = 2131296855;
    public static final int tv_stop_time = 2131296857;
    public static final int tv_temp_range = 2131296870;
    public static final int tv_temperature_type = 2131296873;
    public static final int tv_time_space = 2131296876;
    /**
     * With these three IDs, the first run's jump from tv_title (2131296878) to
     * tv_title_container_id (2131296882) is fully used.
     */
    public static final int tv_title_bar_center = 2131296879;
    public static final int tv_title_bar_left = 2131296880;
    public static final int tv_title_bar_right = 2131296881;
    public static final int tv_trip_description = 2131296887;
    /**
     * tv_upload_status_all (2131296893) sits directly above tv_upload_status, its prefix, and
     * directly below tv_username, both in the first run.
     */
    public static final int tv_upload_status_all = 2131296893;
    /**
     * tv_version is 2131296897, just below tv_version_about (2131296898) and tv_version_check
     * (2131296899), which extend it and are declared in the first run.
     */
    public static final int tv_version = 2131296897;
    /**
     * Last declaration but not the largest value. 2131296900 lies between tv_version_check
     * (2131296899) and unchecked (2131296901).
     */
    public static final int type_selector = 2131296900;

    /**
     * Private so that no instance is ever created. The class only carries constants.
     */
    private ViewIds() {
    }
}
