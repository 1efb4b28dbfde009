/*
 * View id constants that the pickers pass to findViewById after inflating their layouts.
 * findViewById returns the view carrying the matching id, or null when none does, so each value
 * must equal the id the inflated layout assigns; a mismatch shows up as a NullPointerException at
 * the first call on the field. As static final int compile-time constants, the values are copied
 * into every class that reads them, so changing one means recompiling those classes too.
 */
package com.velviria.miaomiaoce.iot.numberpicker;

public final class IdRes {
	/**
	 * Names sort as text, so ids follow that order, not the numeric suffix: _1 is 2131296270, _10
	 * is 2131296271 and _2 is 2131296281. An action's id therefore cannot be computed from its
	 * number.
	 */
	public static final int accessibility_action_clickable_span = 2131296268;
	public static final int accessibility_custom_action_0 = 2131296269;
	public static final int accessibility_custom_action_1 = 2131296270;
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
	public static final int accessibility_custom_action_2 = 2131296281;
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
	public static final int accessibility_custom_action_3 = 2131296292;
	public static final int accessibility_custom_action_30 = 2131296293;
	public static final int accessibility_custom_action_31 = 2131296294;
	public static final int accessibility_custom_action_4 = 2131296295;
	public static final int accessibility_custom_action_5 = 2131296296;
	public static final int accessibility_custom_action_6 = 2131296297;
	public static final int accessibility_custom_action_7 = 2131296298;
	public static final int accessibility_custom_action_8 = 2131296299;
	public static final int accessibility_custom_action_9 = 2131296300;
	/**
	 * Values rise in the same text order as the names but with gaps, such as 2131296321 for
	 * alertTitle to 2131296325 for async, so no id can be assumed to be its neighbour plus one.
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
	public static final int actions = 2131296318;
	public static final int activity_chooser_view_content = 2131296319;
	public static final int add = 2131296320;
	public static final int alertTitle = 2131296321;
	public static final int async = 2131296325;
	public static final int blocking = 2131296329;
	public static final int buttonPanel = 2131296357;
	public static final int checkbox = 2131296376;
	public static final int checked = 2131296377;
	public static final int chronometer = 2131296383;
	public static final int content = 2131296400;
	public static final int contentPanel = 2131296401;
	public static final int custom = 2131296403;
	public static final int customPanel = 2131296404;
	public static final int date_picker = 2131296406;
	public static final int decor_content_parent = 2131296409;
	public static final int default_activity_button = 2131296410;
	public static final int dialog_button = 2131296416;
	public static final int edit_query = 2131296425;
	public static final int expand_activities_button = 2131296440;
	public static final int expanded_menu = 2131296441;
	/**
	 * DatePicker's year wheel, DateTimePicker's month wheel and TimePicker's day wheel; the same
	 * id plays a different role in each picker.
	 */
	public static final int first = 2131296447;
	public static final int forever = 2131296461;
	/**
	 * DateTimePicker's minute wheel, the last of its five.
	 */
	public static final int four = 2131296462;
	public static final int group_divider = 2131296470;
	public static final int home = 2131296474;
	public static final int icon = 2131296476;
	public static final int icon_group = 2131296477;
	public static final int image = 2131296479;
	public static final int info = 2131296480;
	public static final int italic = 2131296482;
	public static final int line1 = 2131296507;
	public static final int line3 = 2131296508;
	public static final int listMode = 2131296510;
	public static final int list_item = 2131296511;
	public static final int message = 2131296529;
	public static final int multiply = 2131296560;
	public static final int none = 2131296565;
	public static final int normal = 2131296566;
	public static final int notification_background = 2131296567;
	public static final int notification_main_column = 2131296568;
	public static final int notification_main_column_container = 2131296569;
	public static final int numberpicker_input = 2131296570;
	public static final int off = 2131296571;
	public static final int on = 2131296572;
	public static final int parentPanel = 2131296578;
	/**
	 * The LinearLayout whose background AlertTempPicker.setType swaps between the high and low
	 * drawables.
	 */
	public static final int picker_area = 2131296610;
	/**
	 * AlertTempPicker's single-entry separator column between the whole and tenths wheels.
	 */
	public static final int point = 2131296612;
	public static final int progress_circular = 2131296614;
	public static final int progress_horizontal = 2131296615;
	public static final int radio = 2131296617;
	public static final int right_icon = 2131296629;
	public static final int right_side = 2131296630;
	public static final int screen = 2131296639;
	public static final int scrollIndicatorDown = 2131296641;
	public static final int scrollIndicatorUp = 2131296642;
	public static final int scrollView = 2131296643;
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
	/**
	 * DatePicker's month wheel, DateTimePicker's day wheel and TimePicker's hour wheel.
	 */
	public static final int second = 2131296657;
	public static final int select_dialog_listview = 2131296658;
	public static final int shortcut = 2131296660;
	public static final int spacer = 2131296671;
	public static final int split_action_bar = 2131296673;
	public static final int src_atop = 2131296676;
	public static final int src_in = 2131296677;
	public static final int src_over = 2131296678;
	public static final int submenuarrow = 2131296683;
	public static final int submit_area = 2131296684;
	public static final int tabMode = 2131296688;
	public static final int tag_accessibility_actions = 2131296689;
	public static final int tag_accessibility_clickable_spans = 2131296690;
	public static final int tag_accessibility_heading = 2131296691;
	public static final int tag_accessibility_pane_title = 2131296692;
	public static final int tag_screen_reader_focusable = 2131296693;
	public static final int tag_transition_group = 2131296694;
	public static final int tag_unhandled_key_event_manager = 2131296695;
	public static final int tag_unhandled_key_listeners = 2131296696;
	public static final int text = 2131296701;
	public static final int text2 = 2131296702;
	public static final int textSpacerNoButtons = 2131296704;
	public static final int textSpacerNoTitle = 2131296705;
	/**
	 * DatePicker's day wheel, DateTimePicker's hour wheel and TimePicker's minute wheel.
	 * DatePicker and TimePicker inflate the same layout, so both find first, second and third in
	 * it.
	 */
	public static final int third = 2131296715;
	public static final int time = 2131296716;
	public static final int time_picker = 2131296717;
	public static final int title = 2131296718;
	public static final int titleDividerNoCustom = 2131296719;
	public static final int title_template = 2131296724;
	public static final int topPanel = 2131296727;
	/**
	 * AlertTempPicker's title, which setTitleType fills with text and an arrow drawable on its
	 * right.
	 */
	public static final int tv_temp_info = 2131296869;
	public static final int tv_temperature_showing = 2131296872;
	public static final int tv_type_showing = 2131296889;
	public static final int tv_unit = 2131296891;
	public static final int unchecked = 2131296901;
	public static final int uniform = 2131296902;
	public static final int up = 2131296904;
	/**
	 * AlertTempPicker's signed whole-number wheel, whose range only setUnitF sets.
	 */
	public static final int valuehigh = 2131296907;
	/**
	 * AlertTempPicker's 0..9 tenths wheel, which also carries the unit label.
	 */
	public static final int valuelow = 2131296908;
	public static final int wrap_content = 2131296925;
	/**
	 * DateTimePicker's year wheel, the first of its five.
	 */
	public static final int zero = 2131296926;
}
