package net.cylarex.phonebridge3;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int slide_in_left = 2130772012;

    public static int slide_in_right = 2130772013;

    public static int slide_out_left = 2130772014;

    public static int slide_out_right = 2130772015;
  }

  public static final class array {
    private array() {}

    public static int convert_to_mms_after_entries = 2130903040;

    public static int convert_to_mms_after_values = 2130903041;

    public static int digitizer_preference_entries_draw_button_side = 2130903042;

    public static int digitizer_preference_values_draw_button_side = 2130903043;

    public static int mousepad_acceleration_profile_entries = 2130903044;

    public static int mousepad_acceleration_profile_values = 2130903045;

    public static int mousepad_sensitivity_entries = 2130903046;

    public static int mousepad_sensitivity_values = 2130903047;

    public static int mousepad_tap_entries = 2130903048;

    public static int mousepad_tap_values = 2130903049;

    public static int mpris_time_entries = 2130903050;

    public static int mpris_time_entries_values = 2130903051;

    public static int theme_list = 2130903052;

    public static int theme_list_v28 = 2130903053;

    public static int theme_list_values = 2130903054;
  }

  public static final class attr {
    private attr() {}

    public static int changeColumnCountIfTheyHaveOnlyOneElement = 2130968768;

    public static int columnWidth = 2130968910;
  }

  public static final class color {
    private color() {}

    public static int launcher_background = 2131099754;

    public static int phonebridge_background = 2131100598;

    public static int phonebridge_border = 2131100599;

    public static int phonebridge_good = 2131100600;

    public static int phonebridge_muted = 2131100601;

    public static int phonebridge_nav_header = 2131100602;

    public static int phonebridge_nav_item_bg = 2131100603;

    public static int phonebridge_nav_item_text = 2131100604;

    public static int phonebridge_nav_selected = 2131100605;

    public static int phonebridge_on_primary = 2131100606;

    public static int phonebridge_on_surface = 2131100607;

    public static int phonebridge_primary = 2131100608;

    public static int phonebridge_secondary = 2131100609;

    public static int phonebridge_side = 2131100610;

    public static int phonebridge_surface = 2131100611;

    public static int phonebridge_tab_bg = 2131100612;

    public static int phonebridge_tab_stroke = 2131100613;

    public static int phonebridge_tab_text = 2131100614;

    public static int state_list_drawer_text = 2131100630;
  }

  public static final class dimen {
    private dimen() {}

    public static int activity_horizontal_margin = 2131165265;

    public static int activity_vertical_margin = 2131165266;

    public static int fab_elevation = 2131165333;

    public static int fab_margin = 2131165334;

    public static int key_height = 2131165348;

    public static int layout_match_parent = 2131165349;

    public static int layout_wrap_content = 2131165350;

    public static int mpris_now_playing_album_height = 2131166093;

    public static int mpris_now_playing_album_width = 2131166094;

    public static int mpris_now_playing_controls_height = 2131166095;

    public static int mpris_now_playing_controls_width = 2131166096;

    public static int nav_header_height = 2131166297;

    public static int nav_header_horizontal_margin = 2131166298;

    public static int nav_header_vertical_spacing = 2131166299;

    public static int view_default_padding = 2131166330;
  }

  public static final class drawable {
    private drawable() {}

    public static int button_round = 2131230849;

    public static int drawer_shadow = 2131230874;

    public static int ic_accept_pairing_24dp = 2131230877;

    public static int ic_action_content_add_circle_outline_32dp = 2131230878;

    public static int ic_action_image_edit_24dp = 2131230879;

    public static int ic_action_keyboard_24dp = 2131230880;

    public static int ic_action_refresh_24dp = 2131230881;

    public static int ic_add = 2131230882;

    public static int ic_album_art_placeholder = 2131230883;

    public static int ic_arrow_back_black_24dp = 2131230886;

    public static int ic_arrow_black = 2131230887;

    public static int ic_arrow_downward_black_24dp = 2131230889;

    public static int ic_arrow_drop_down_24px = 2131230890;

    public static int ic_arrow_forward_black_24dp = 2131230891;

    public static int ic_arrow_upward_black_24dp = 2131230892;

    public static int ic_baseline_attach_money_24 = 2131230893;

    public static int ic_baseline_bug_report_24 = 2131230894;

    public static int ic_baseline_code_24 = 2131230895;

    public static int ic_baseline_content_paste_24 = 2131230896;

    public static int ic_baseline_gavel_24 = 2131230897;

    public static int ic_baseline_info_24 = 2131230898;

    public static int ic_baseline_send_24 = 2131230899;

    public static int ic_baseline_sms_24 = 2131230900;

    public static int ic_baseline_web_24 = 2131230901;

    public static int ic_close = 2131230910;

    public static int ic_delete = 2131230911;

    public static int ic_device_desktop_32dp = 2131230912;

    public static int ic_device_desktop_shortcut = 2131230913;

    public static int ic_device_laptop_32dp = 2131230914;

    public static int ic_device_laptop_shortcut = 2131230915;

    public static int ic_device_phone_32dp = 2131230916;

    public static int ic_device_phone_shortcut = 2131230917;

    public static int ic_device_tablet_32dp = 2131230918;

    public static int ic_device_tablet_shortcut = 2131230919;

    public static int ic_device_tv_32dp = 2131230920;

    public static int ic_device_tv_shortcut = 2131230921;

    public static int ic_draw_24dp = 2131230922;

    public static int ic_edit_note_24dp = 2131230923;

    public static int ic_error_outline_48dp = 2131230924;

    public static int ic_fast_forward_black = 2131230927;

    public static int ic_finger_24dp = 2131230928;

    public static int ic_home_black_24dp = 2131230929;

    public static int ic_key = 2131230930;

    public static int ic_keyboard_hide_36dp = 2131230932;

    public static int ic_keyboard_return_black_24dp = 2131230933;

    public static int ic_launcher_background = 2131230934;

    public static int ic_launcher_banner_background = 2131230935;

    public static int ic_launcher_banner_foreground = 2131230936;

    public static int ic_launcher_foreground = 2131230937;

    public static int ic_launcher_monochrome = 2131230938;

    public static int ic_launcher_monochrome_48dp = 2131230939;

    public static int ic_loop_none_black = 2131230940;

    public static int ic_loop_playlist_black = 2131230941;

    public static int ic_loop_track_black = 2131230942;

    public static int ic_mic_black = 2131230946;

    public static int ic_next_black = 2131230952;

    public static int ic_next_white = 2131230953;

    public static int ic_notification = 2131230954;

    public static int ic_open_in_full_24dp = 2131230955;

    public static int ic_pause_black = 2131230956;

    public static int ic_pause_white = 2131230957;

    public static int ic_phonebridge_24dp = 2131230958;

    public static int ic_phonebridge_48dp = 2131230959;

    public static int ic_phonelink_36dp = 2131230960;

    public static int ic_phonelink_off_36dp = 2131230961;

    public static int ic_play_black = 2131230962;

    public static int ic_play_white = 2131230963;

    public static int ic_presenter_24dp = 2131230964;

    public static int ic_previous_black = 2131230965;

    public static int ic_previous_white = 2131230966;

    public static int ic_reject_pairing_24dp = 2131230967;

    public static int ic_rewind_black = 2131230968;

    public static int ic_search_24 = 2131230969;

    public static int ic_settings_24dp = 2131230971;

    public static int ic_settings_white_32dp = 2131230972;

    public static int ic_share_white = 2131230973;

    public static int ic_shuffle_off_black = 2131230974;

    public static int ic_shuffle_on_black = 2131230975;

    public static int ic_stop = 2131230976;

    public static int ic_volume = 2131230977;

    public static int ic_volume_mute = 2131230978;

    public static int ic_warning = 2131230979;

    public static int ic_wifi = 2131230980;

    public static int icon = 2131230981;

    public static int left_click_48dp = 2131230982;

    public static int list_divider = 2131230983;

    public static int mouse_pointer = 2131231064;

    public static int mouse_pointer_clicked = 2131231065;

    public static int mpris_plugin_action_24dp = 2131231066;

    public static int outline_arrow_drop_down_24 = 2131231119;

    public static int outline_arrow_drop_up_24 = 2131231120;

    public static int outline_arrow_left_24 = 2131231121;

    public static int outline_arrow_right_24 = 2131231122;

    public static int phonebridge_version_pill = 2131231123;

    public static int remotecommand_widget_preview = 2131231125;

    public static int right_click_48dp = 2131231126;

    public static int run_command_plugin_icon_24dp = 2131231127;

    public static int share_plugin_action_24dp = 2131231128;

    public static int sink_item_background = 2131231129;

    public static int touchpad_plugin_action_24dp = 2131231133;

    public static int tv_remote_24px = 2131231134;
  }

  public static final class id {
    private id() {}

    public static int accept_button = 2131296272;

    public static int album_art = 2131296334;

    public static int app_version = 2131296351;

    public static int audio_devices_recycler = 2131296355;

    public static int bFindMyPhone = 2131296365;

    public static int back_button = 2131296366;

    public static int bigscreen_hide_mouse_input = 2131296373;

    public static int bigscreen_show_back = 2131296374;

    public static int bigscreen_show_close = 2131296375;

    public static int bigscreen_show_home = 2131296376;

    public static int button_draw = 2131296385;

    public static int checkbox = 2131296399;

    public static int checkbox_contents = 2131296400;

    public static int checkbox_images = 2131296401;

    public static int close_button = 2131296409;

    public static int composeView = 2131296413;

    public static int connectionStatus = 2131296417;

    public static int container = 2131296420;

    public static int content = 2131296421;

    public static int convert_to_mms_after_preference = 2131296425;

    public static int coordinatorLayout = 2131296427;

    public static int delete = 2131296441;

    public static int deviceNameOrIP = 2131296449;

    public static int deviceNameOrIPBackdrop = 2131296450;

    public static int device_name = 2131296451;

    public static int device_type = 2131296452;

    public static int device_view = 2131296453;

    public static int devices_list = 2131296454;

    public static int devices_list_layout = 2131296455;

    public static int digitizer_preference_key_draw_button_side = 2131296457;

    public static int digitizer_preference_key_hide_draw_button = 2131296458;

    public static int divider = 2131296467;

    public static int down_button = 2131296468;

    public static int drawing_pad = 2131296478;

    public static int emptyListMessage = 2131296489;

    public static int error_message_container = 2131296496;

    public static int error_message_icon = 2131296497;

    public static int extra_options_list = 2131296502;

    public static int ff_button = 2131296504;

    public static int floatingActionButton = 2131296520;

    public static int floating_button = 2131296521;

    public static int fragmentPlaceHolder = 2131296523;

    public static int group_message_preference = 2131296533;

    public static int gyro_mouse_enabled = 2131296537;

    public static int home_button = 2131296546;

    public static int imageView = 2131296558;

    public static int kdeconnect_label = 2131296573;

    public static int keyListener = 2131296574;

    public static int left_button = 2131296579;

    public static int list_item_category_empty_placeholder = 2131296587;

    public static int list_item_category_text = 2131296588;

    public static int list_item_entry = 2131296589;

    public static int list_item_entry_icon = 2131296590;

    public static int list_item_entry_summary = 2131296591;

    public static int list_item_entry_title = 2131296592;

    public static int long_text_message_preference = 2131296594;

    public static int loop_button = 2131296595;

    public static int lvFilterApps = 2131296597;

    public static int menu_custom_device_list = 2131296627;

    public static int menu_fullscreen = 2131296628;

    public static int menu_middle_click = 2131296629;

    public static int menu_open_compose_send = 2131296630;

    public static int menu_open_mousepad_settings = 2131296631;

    public static int menu_open_settings = 2131296632;

    public static int menu_refresh = 2131296633;

    public static int menu_right_click = 2131296634;

    public static int menu_show_keyboard = 2131296635;

    public static int menu_trusted_networks = 2131296636;

    public static int menu_use_mouse_and_keyboard = 2131296637;

    public static int mic_button = 2131296639;

    public static int mouse_buttons = 2131296649;

    public static int mouse_click_left = 2131296650;

    public static int mouse_click_middle = 2131296651;

    public static int mouse_click_right = 2131296652;

    public static int mouse_cursor = 2131296653;

    public static int mousepad_acceleration_profile_preference = 2131296654;

    public static int mousepad_double_tap_drag_enabled_pref = 2131296655;

    public static int mousepad_double_tap_preference = 2131296656;

    public static int mousepad_gyro_sensitivity = 2131296657;

    public static int mousepad_mouse_buttons_enabled_pref = 2131296658;

    public static int mousepad_scroll_preference = 2131296659;

    public static int mousepad_scroll_sensitivity_pref = 2131296660;

    public static int mousepad_sensitivity_preference = 2131296661;

    public static int mousepad_single_tap_preference = 2131296662;

    public static int mousepad_triple_tap_preference = 2131296663;

    public static int mousepad_view = 2131296664;

    public static int mpris_control = 2131296665;

    public static int mpris_control_view = 2131296666;

    public static int mpris_keepwatching_preference = 2131296667;

    public static int mpris_notification_preference = 2131296668;

    public static int mpris_pager = 2131296669;

    public static int mpris_tabs = 2131296670;

    public static int mpris_time_preference = 2131296671;

    public static int mpris_volume_control_preference = 2131296672;

    public static int navigation_drawer = 2131296708;

    public static int next_button = 2131296714;

    public static int no_devices = 2131296717;

    public static int no_players = 2131296718;

    public static int not_reachable_message = 2131296722;

    public static int now_playing_textview = 2131296726;

    public static int pair_button = 2131296753;

    public static int pair_message = 2131296754;

    public static int pair_progress = 2131296755;

    public static int pair_request_buttons = 2131296756;

    public static int pair_verification = 2131296757;

    public static int pairing_buttons = 2131296758;

    public static int pairing_explanation = 2131296759;

    public static int play_button = 2131296772;

    public static int player_spinner = 2131296773;

    public static int positionSeek = 2131296776;

    public static int pref_keystrokes_enable = 2131296778;

    public static int pref_mousepad_show_keyboard = 2131296779;

    public static int pref_presenter_enable_volume_keys = 2131296780;

    public static int pref_send_safe_text_immediately = 2131296781;

    public static int presenter_sensitivity_pointer = 2131296785;

    public static int prev_button = 2131296787;

    public static int progress_slider = 2131296790;

    public static int progress_textview = 2131296791;

    public static int recyclerView = 2131296796;

    public static int reject_button = 2131296798;

    public static int remotekeyboard_editing_only = 2131296799;

    public static int rew_button = 2131296803;

    public static int right_button = 2131296806;

    public static int run_commands_device_list = 2131296812;

    public static int runcommand_name_as_title_preference = 2131296813;

    public static int select_button = 2131296836;

    public static int sendkeystrokes_view = 2131296840;

    public static int share_destination_customize = 2131296841;

    public static int share_destination_folder_preference = 2131296842;

    public static int share_notification_preference = 2131296843;

    public static int shuffle_button = 2131296850;

    public static int sink_card = 2131296852;

    public static int smScreenOffNotification = 2131296856;

    public static int spinner = 2131296864;

    public static int stop_button = 2131296884;

    public static int storageDisplayName = 2131296885;

    public static int storageDisplayNameInputLayout = 2131296886;

    public static int storageLocation = 2131296887;

    public static int swipeableView = 2131296892;

    public static int systemvolume_label = 2131296895;

    public static int systemvolume_layout = 2131296896;

    public static int systemvolume_mute = 2131296897;

    public static int systemvolume_seek = 2131296898;

    public static int tFilter = 2131296899;

    public static int tab_chat = 2131296901;

    public static int tab_devices = 2131296902;

    public static int tab_receipts = 2131296903;

    public static int tab_servers = 2131296904;

    public static int tab_settings = 2131296905;

    public static int textInputEditText = 2131296924;

    public static int textInputLayout = 2131296925;

    public static int textToSend = 2131296929;

    public static int time_textview = 2131296941;

    public static int title = 2131296942;

    public static int toolbar = 2131296946;

    public static int toolbar_layout = 2131296947;

    public static int trust_all_networks_checkBox = 2131296964;

    public static int trusted_network_list_empty = 2131296965;

    public static int trusted_networks_list = 2131296966;

    public static int up_button = 2131296971;

    public static int volume_layout = 2131296985;

    public static int volume_seek = 2131296986;

    public static int widget_command_list = 2131296989;

    public static int widget_error_text = 2131296990;

    public static int widget_title_icon = 2131296991;

    public static int widget_title_text = 2131296992;

    public static int widget_title_wrapper = 2131296993;
  }

  public static final class integer {
    private integer() {}

    public static int mpris_now_playing_album_weight = 2131361844;

    public static int mpris_now_playing_controls_weight = 2131361845;

    public static int mpris_now_playing_orientation = 2131361846;

    public static int orientation_horizontal = 2131361868;

    public static int orientation_vertical = 2131361869;

    public static int plugins_columns = 2131361870;
  }

  public static final class layout {
    private layout() {}

    public static int activity_bigscreen = 2131492892;

    public static int activity_clipboard_floating = 2131492893;

    public static int activity_custom_devices = 2131492894;

    public static int activity_device = 2131492895;

    public static int activity_digitizer = 2131492896;

    public static int activity_find_my_phone = 2131492897;

    public static int activity_main = 2131492898;

    public static int activity_mousepad = 2131492899;

    public static int activity_mpris = 2131492900;

    public static int activity_notification_filter = 2131492901;

    public static int activity_plugin_settings = 2131492902;

    public static int activity_sendkeystrokes = 2131492903;

    public static int activity_share = 2131492904;

    public static int custom_device_item = 2131492905;

    public static int devices_list = 2131492922;

    public static int edit_text_alert_dialog_view = 2131492923;

    public static int fragment_storage_preference_dialog = 2131492925;

    public static int list_item_category = 2131492929;

    public static int list_item_device_entry = 2131492930;

    public static int list_item_entry = 2131492931;

    public static int list_item_plugin_header = 2131492932;

    public static int list_item_systemvolume = 2131492933;

    public static int mouse_receiver_cursor = 2131492959;

    public static int mpris_control = 2131492960;

    public static int mpris_now_playing = 2131492961;

    public static int nav_header = 2131492994;

    public static int popup_notificationsfilter = 2131493010;

    public static int preference_checkbox = 2131493014;

    public static int preference_widget_material_switch = 2131493024;

    public static int preference_with_button = 2131493029;

    public static int privacy_options = 2131493030;

    public static int system_volume_fragment = 2131493035;

    public static int toolbar = 2131493036;

    public static int trusted_network_list = 2131493037;

    public static int view_pair_error = 2131493038;

    public static int view_pair_request = 2131493039;

    public static int widget_remote_command_plugin_dialog = 2131493040;

    public static int widget_remotecommandplugin = 2131493041;
  }

  public static final class menu {
    private menu() {}

    public static int menu_bigscreen = 2131623936;

    public static int menu_digitizer = 2131623937;

    public static int menu_mousepad = 2131623938;

    public static int pairing = 2131623939;

    public static int refresh = 2131623940;

    public static int sftp_settings_action_mode = 2131623941;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_banner = 2131689473;

    public static int ic_launcher_round = 2131689474;
  }

  public static final class plurals {
    private plurals() {}

    public static int incoming_file_title = 2131755008;

    public static int incoming_files_text = 2131755009;

    public static int outgoing_file_title = 2131755011;

    public static int outgoing_files_text = 2131755012;

    public static int received_files_fail_title = 2131755013;

    public static int received_files_title = 2131755014;

    public static int send_files_fail_title = 2131755015;

    public static int sent_files_title = 2131755016;
  }

  public static final class raw {
    private raw() {}

    public static int license = 2131820545;
  }

  public static final class string {
    private string() {}

    public static int about = 2131886107;

    public static int about_kde = 2131886108;

    public static int about_kde_about = 2131886109;

    public static int about_kde_join_kde = 2131886110;

    public static int about_kde_report_bugs_or_wishes = 2131886111;

    public static int about_kde_support_kde = 2131886112;

    public static int add_command = 2131886113;

    public static int add_command_description = 2131886114;

    public static int add_device_dialog_title = 2131886115;

    public static int add_device_hint = 2131886116;

    public static int add_trusted_network = 2131886117;

    public static int addcommand_explanation = 2131886118;

    public static int addcommand_explanation2 = 2131886119;

    public static int alex_fiestas_task = 2131886120;

    public static int all = 2131886121;

    public static int all_permissions_granted = 2131886122;

    public static int allow_all_networks_text = 2131886123;

    public static int aniket_kumar_task = 2131886126;

    public static int apple_support = 2131886128;

    public static int authors = 2131886129;

    public static int battery_status_charging_format = 2131886134;

    public static int battery_status_format = 2131886135;

    public static int battery_status_low_format = 2131886136;

    public static int bigscreen_back = 2131886137;

    public static int bigscreen_close = 2131886138;

    public static int bigscreen_down = 2131886139;

    public static int bigscreen_hide_mouse_input = 2131886140;

    public static int bigscreen_home = 2131886141;

    public static int bigscreen_left = 2131886142;

    public static int bigscreen_mic = 2131886143;

    public static int bigscreen_optional_permission_explanation = 2131886144;

    public static int bigscreen_right = 2131886145;

    public static int bigscreen_select = 2131886146;

    public static int bigscreen_show_back_title = 2131886147;

    public static int bigscreen_show_close_title = 2131886148;

    public static int bigscreen_show_home_title = 2131886149;

    public static int bigscreen_speech_extra_prompt = 2131886150;

    public static int bigscreen_up = 2131886151;

    public static int block_contents = 2131886152;

    public static int block_images = 2131886153;

    public static int block_notification_contents = 2131886154;

    public static int block_notification_images = 2131886155;

    public static int bluetooth_permission_needed_desc = 2131886156;

    public static int bug_fixes_and_general_improvements = 2131886168;

    public static int cancel = 2131886176;

    public static int cancel_pairing = 2131886177;

    public static int cannot_create_file = 2131886178;

    public static int cant_open_url = 2131886179;

    public static int category_connected_devices = 2131886180;

    public static int category_not_paired_devices = 2131886181;

    public static int category_remembered_devices = 2131886182;

    public static int clear_compose = 2131886186;

    public static int click_here_to_type = 2131886188;

    public static int clipboard_android_x_incompat = 2131886189;

    public static int clipboard_preference_key_skip_sensitive = 2131886190;

    public static int clipboard_preference_summary_skip_sensitive = 2131886191;

    public static int clipboard_preference_title_skip_sensitive = 2131886192;

    public static int clipboard_toast = 2131886193;

    public static int close = 2131886194;

    public static int compose_send_title = 2131886221;

    public static int contacts_per_device_confirmation = 2131886222;

    public static int contacts_permission_explanation = 2131886223;

    public static int convert_to_mms_after = 2131886224;

    public static int convert_to_mms_after_default = 2131886225;

    public static int convert_to_mms_after_title = 2131886226;

    public static int copy_url_to_clipboard = 2131886228;

    public static int custom_device_deleted = 2131886229;

    public static int custom_device_fab_hint = 2131886230;

    public static int custom_device_list = 2131886231;

    public static int custom_device_list_help = 2131886232;

    public static int custom_devices_settings = 2131886233;

    public static int custom_devices_settings_summary = 2131886234;

    public static int developer = 2131886237;

    public static int device_host_duplicate = 2131886238;

    public static int device_host_invalid = 2131886239;

    public static int device_list_empty = 2131886241;

    public static int device_menu_plugins = 2131886242;

    public static int device_menu_unpair = 2131886243;

    public static int device_not_paired = 2131886244;

    public static int device_rename_confirm = 2131886245;

    public static int device_rename_title = 2131886246;

    public static int devices = 2131886247;

    public static int digitizer_draw_button = 2131886248;

    public static int digitizer_preference_key_draw_button_side = 2131886249;

    public static int digitizer_preference_key_enable_exit_fullscreen_gesture = 2131886250;

    public static int digitizer_preference_key_hide_draw_button = 2131886251;

    public static int digitizer_preference_summary_enable_exit_fullscreen_gesture = 2131886252;

    public static int digitizer_preference_summary_hide_draw_button = 2131886253;

    public static int digitizer_preference_title_draw_button_side = 2131886254;

    public static int digitizer_preference_title_enable_exit_fullscreen_gesture = 2131886255;

    public static int digitizer_preference_title_hide_draw_button = 2131886256;

    public static int digitizer_preference_value_default_draw_button_side = 2131886257;

    public static int donate = 2131886259;

    public static int donate_url = 2131886260;

    public static int double_tap_to_drag = 2131886261;

    public static int easter_egg = 2131886264;

    public static int email_contributor = 2131886265;

    public static int empty_trusted_networks_list_text = 2131886266;

    public static int enable_bluetooth = 2131886267;

    public static int enable_fullscreen = 2131886268;

    public static int enable_udp_broadcast = 2131886269;

    public static int encryption_info_title = 2131886271;

    public static int error_already_paired = 2131886274;

    public static int error_canceled_by_other_peer = 2131886275;

    public static int error_canceled_by_user = 2131886276;

    public static int error_clocks_not_match = 2131886277;

    public static int error_not_reachable = 2131886280;

    public static int error_timed_out = 2131886281;

    public static int everyone_else = 2131886282;

    public static int extra_options = 2131886285;

    public static int filter_apps_info = 2131886289;

    public static int findmyphone_camera_explanation = 2131886290;

    public static int findmyphone_description = 2131886291;

    public static int findmyphone_found = 2131886292;

    public static int findmyphone_notifications_explanation = 2131886293;

    public static int findmyphone_open_settings_for_camera = 2131886294;

    public static int findmyphone_preference_key_flashlight = 2131886295;

    public static int findmyphone_preference_key_ringtone = 2131886296;

    public static int findmyphone_preference_title_flashlight = 2131886297;

    public static int findmyphone_title = 2131886298;

    public static int findmyphone_title_tablet = 2131886299;

    public static int findmyphone_title_tv = 2131886300;

    public static int foreground_notification_devices = 2131886301;

    public static int foreground_notification_no_devices = 2131886302;

    public static int foreground_notification_send_clipboard = 2131886303;

    public static int gyro_mouse_enabled = 2131886304;

    public static int gyro_mouse_enabled_title = 2131886305;

    public static int gyro_mouse_sensitivity = 2131886306;

    public static int gyro_mouse_sensitivity_title = 2131886307;

    public static int hold_to_drag = 2131886309;

    public static int holger_kaelberer_task = 2131886310;

    public static int invalid_device_name = 2131886315;

    public static int kde = 2131886317;

    public static int kde_be_free = 2131886318;

    public static int kde_connect = 2131886319;

    public static int konqi = 2131886320;

    public static int left_click = 2131886321;

    public static int licenses = 2131886322;

    public static int location_permission_needed_desc = 2131886323;

    public static int location_permission_needed_title = 2131886324;

    public static int maintainer_and_developer = 2131886410;

    public static int manifest_label_share = 2131886411;

    public static int mark_as_read_label = 2131886412;

    public static int maxim_leshchenko_task = 2131886440;

    public static int message_reply_label = 2131886444;

    public static int middle_click = 2131886445;

    public static int mouse_receiver_no_permissions = 2131886446;

    public static int mouse_receiver_plugin_description = 2131886447;

    public static int mouse_receiver_plugin_name = 2131886448;

    public static int mousepad_acceleration_profile_key = 2131886449;

    public static int mousepad_acceleration_profile_settings_title = 2131886450;

    public static int mousepad_default_acceleration_profile = 2131886451;

    public static int mousepad_default_double = 2131886452;

    public static int mousepad_default_sensitivity = 2131886453;

    public static int mousepad_default_single = 2131886454;

    public static int mousepad_default_triple = 2131886455;

    public static int mousepad_double_tap_key = 2131886456;

    public static int mousepad_double_tap_settings_title = 2131886457;

    public static int mousepad_doubletap_drag_enabled_pref = 2131886458;

    public static int mousepad_info = 2131886459;

    public static int mousepad_info_no_gestures = 2131886460;

    public static int mousepad_keyboard_input_not_supported = 2131886461;

    public static int mousepad_mouse_buttons_enabled_pref = 2131886462;

    public static int mousepad_mouse_buttons_title = 2131886463;

    public static int mousepad_scroll_direction = 2131886464;

    public static int mousepad_scroll_direction_title = 2131886465;

    public static int mousepad_scroll_sensitivity = 2131886466;

    public static int mousepad_scroll_sensitivity_title = 2131886467;

    public static int mousepad_sensitivity_key = 2131886468;

    public static int mousepad_sensitivity_settings_title = 2131886469;

    public static int mousepad_show_keyboard = 2131886470;

    public static int mousepad_single_tap_key = 2131886471;

    public static int mousepad_single_tap_settings_title = 2131886472;

    public static int mousepad_triple_tap_key = 2131886473;

    public static int mousepad_triple_tap_settings_title = 2131886474;

    public static int mpris_coverart_description = 2131886475;

    public static int mpris_ff = 2131886476;

    public static int mpris_keepwatching = 2131886477;

    public static int mpris_keepwatching_key = 2131886478;

    public static int mpris_keepwatching_settings_summary = 2131886479;

    public static int mpris_keepwatching_settings_title = 2131886480;

    public static int mpris_loop = 2131886481;

    public static int mpris_next = 2131886482;

    public static int mpris_notification_key = 2131886483;

    public static int mpris_notification_settings_summary = 2131886484;

    public static int mpris_notification_settings_title = 2131886485;

    public static int mpris_notifications_explanation = 2131886486;

    public static int mpris_open_url = 2131886487;

    public static int mpris_pause = 2131886488;

    public static int mpris_play = 2131886489;

    public static int mpris_previous = 2131886490;

    public static int mpris_rew = 2131886491;

    public static int mpris_shuffle = 2131886492;

    public static int mpris_stop = 2131886493;

    public static int mpris_time_default = 2131886494;

    public static int mpris_time_key = 2131886495;

    public static int mpris_time_settings_summary = 2131886496;

    public static int mpris_time_settings_title = 2131886497;

    public static int mpris_volume = 2131886498;

    public static int mute = 2131886571;

    public static int my_device_fingerprint = 2131886572;

    public static int no_app_for_opening = 2131886577;

    public static int no_file_browser = 2131886578;

    public static int no_notifications = 2131886579;

    public static int no_permission_mprisreceiver = 2131886580;

    public static int no_permissions = 2131886581;

    public static int no_permissions_remotekeyboard = 2131886582;

    public static int no_players_connected = 2131886583;

    public static int no_wifi = 2131886585;

    public static int notification_channel_default = 2131886588;

    public static int notification_channel_filetransfer = 2131886589;

    public static int notification_channel_filetransfer_complete = 2131886590;

    public static int notification_channel_filetransfer_error = 2131886591;

    public static int notification_channel_filetransfer_upload = 2131886592;

    public static int notification_channel_high_priority = 2131886593;

    public static int notification_channel_keepwatching = 2131886594;

    public static int notification_channel_media_control = 2131886595;

    public static int notification_channel_persistent = 2131886596;

    public static int notification_channel_receivenotification = 2131886597;

    public static int ok = 2131886599;

    public static int on_non_trusted_message = 2131886600;

    public static int open = 2131886601;

    public static int open_compose_send = 2131886602;

    public static int open_mousepad = 2131886603;

    public static int open_mousepad_tv = 2131886604;

    public static int open_mpris_controls = 2131886605;

    public static int open_settings = 2131886606;

    public static int optional_permission_explanation = 2131886607;

    public static int pair_new_device = 2131886608;

    public static int pair_requested = 2131886609;

    public static int pair_succeeded = 2131886610;

    public static int pairing_accept = 2131886611;

    public static int pairing_description = 2131886612;

    public static int pairing_duplicate_names = 2131886613;

    public static int pairing_explanation = 2131886614;

    public static int pairing_missing_local_network_permission = 2131886615;

    public static int pairing_reject = 2131886616;

    public static int pairing_request_from = 2131886617;

    public static int pairing_title = 2131886618;

    public static int pairing_verification_code = 2131886619;

    public static int permission_explanation = 2131886625;

    public static int phonebridge_integration = 2131886626;

    public static int ping_failed = 2131886627;

    public static int ping_in_progress = 2131886628;

    public static int ping_result = 2131886629;

    public static int plugin_settings_with_name = 2131886631;

    public static int plugin_stats = 2131886632;

    public static int plugins_need_optional_permission = 2131886633;

    public static int plugins_need_permission = 2131886634;

    public static int pref_bigscreen_hide_mouse_input = 2131886635;

    public static int pref_bigscreen_show_back = 2131886636;

    public static int pref_bigscreen_show_close = 2131886637;

    public static int pref_bigscreen_show_home = 2131886638;

    public static int pref_mousepad_show_keyboard = 2131886639;

    public static int pref_mpris_volume_control_key = 2131886640;

    public static int pref_mpris_volume_control_summary = 2131886641;

    public static int pref_mpris_volume_control_title = 2131886642;

    public static int pref_plugin_battery = 2131886643;

    public static int pref_plugin_battery_desc = 2131886644;

    public static int pref_plugin_bigscreen = 2131886645;

    public static int pref_plugin_bigscreen_desc = 2131886646;

    public static int pref_plugin_clipboard = 2131886647;

    public static int pref_plugin_clipboard_desc = 2131886648;

    public static int pref_plugin_clipboard_sent = 2131886649;

    public static int pref_plugin_connectivity_report = 2131886650;

    public static int pref_plugin_connectivity_report_desc = 2131886651;

    public static int pref_plugin_contacts = 2131886652;

    public static int pref_plugin_contacts_desc = 2131886653;

    public static int pref_plugin_digitizer = 2131886654;

    public static int pref_plugin_digitizer_desc = 2131886655;

    public static int pref_plugin_findremotedevice = 2131886656;

    public static int pref_plugin_findremotedevice_desc = 2131886657;

    public static int pref_plugin_inputdevicesreceiver = 2131886658;

    public static int pref_plugin_inputdevicesreceiver_desc = 2131886659;

    public static int pref_plugin_mousepad = 2131886660;

    public static int pref_plugin_mousepad_desc_nontv = 2131886662;

    public static int pref_plugin_mousepad_desc_tv = 2131886663;

    public static int pref_plugin_mousepad_send_keystrokes = 2131886664;

    public static int pref_plugin_mpris = 2131886665;

    public static int pref_plugin_mpris_desc = 2131886666;

    public static int pref_plugin_mprisreceiver = 2131886667;

    public static int pref_plugin_mprisreceiver_desc = 2131886668;

    public static int pref_plugin_notifications = 2131886669;

    public static int pref_plugin_notifications_desc = 2131886670;

    public static int pref_plugin_ping = 2131886671;

    public static int pref_plugin_ping_desc = 2131886672;

    public static int pref_plugin_presenter = 2131886673;

    public static int pref_plugin_presenter_desc = 2131886674;

    public static int pref_plugin_receive_notifications = 2131886675;

    public static int pref_plugin_receive_notifications_desc = 2131886676;

    public static int pref_plugin_remotekeyboard = 2131886677;

    public static int pref_plugin_remotekeyboard_desc = 2131886678;

    public static int pref_plugin_runcommand = 2131886679;

    public static int pref_plugin_runcommand_desc = 2131886680;

    public static int pref_plugin_sftp = 2131886681;

    public static int pref_plugin_sftp_desc = 2131886682;

    public static int pref_plugin_sharereceiver = 2131886683;

    public static int pref_plugin_sharereceiver_desc = 2131886684;

    public static int pref_plugin_systemvolume = 2131886685;

    public static int pref_plugin_systemvolume_desc = 2131886686;

    public static int pref_plugin_telepathy = 2131886687;

    public static int pref_plugin_telepathy_desc = 2131886688;

    public static int pref_plugin_telepathy_mms = 2131886689;

    public static int pref_plugin_telepathy_mms_desc = 2131886690;

    public static int pref_plugin_telephony = 2131886691;

    public static int pref_plugin_telephony_desc = 2131886692;

    public static int pref_presenter_enable_volume_keys = 2131886693;

    public static int pref_presenter_enable_volume_keys_summary = 2131886694;

    public static int pref_presenter_enable_volume_keys_title = 2131886695;

    public static int pref_presenter_sensitivity = 2131886696;

    public static int pref_presenter_sensitivity_title = 2131886697;

    public static int pref_send_safe_text_immediately = 2131886698;

    public static int pref_sendkeystrokes_enabled = 2131886699;

    public static int presenter_exit = 2131886701;

    public static int presenter_fullscreen = 2131886702;

    public static int presenter_lock_tip = 2131886703;

    public static int presenter_pointer = 2131886704;

    public static int presenter_volume_keys_foreground_tip = 2131886705;

    public static int presenter_volume_keys_tip = 2131886706;

    public static int privacy_options = 2131886707;

    public static int protocol_version = 2131886708;

    public static int protocol_version_newer = 2131886709;

    public static int receive_notifications_permission_explanation = 2131886712;

    public static int received_file_text = 2131886713;

    public static int refresh = 2131886714;

    public static int remote_device_fingerprint = 2131886715;

    public static int remote_keyboard_service = 2131886716;

    public static int remotekeyboard_connected = 2131886717;

    public static int remotekeyboard_editing_only = 2131886718;

    public static int remotekeyboard_editing_only_title = 2131886719;

    public static int remotekeyboard_multiple_connections = 2131886720;

    public static int remotekeyboard_not_connected = 2131886721;

    public static int report_bug = 2131886722;

    public static int report_bug_url = 2131886723;

    public static int request_pairing = 2131886724;

    public static int right_click = 2131886725;

    public static int ring = 2131886726;

    public static int rise_down = 2131886727;

    public static int rise_up = 2131886728;

    public static int runcommand_category_device_controls = 2131886729;

    public static int runcommand_category_device_controls_title = 2131886730;

    public static int runcommand_device_controls_summary = 2131886731;

    public static int runcommand_name_as_title_title = 2131886732;

    public static int runcommand_noruncommandplugin = 2131886733;

    public static int runcommand_nosuchdevice = 2131886734;

    public static int runcommand_notpaired = 2131886735;

    public static int runcommand_notreachable = 2131886736;

    public static int runcommand_output_no_output = 2131886737;

    public static int runcommand_output_no_output_desc = 2131886738;

    public static int runcommand_stop = 2131886739;

    public static int sad_ok = 2131886740;

    public static int saikrishna_arcot_task = 2131886741;

    public static int samoilenko_yuri_task = 2131886742;

    public static int select_ringtone = 2131886747;

    public static int send_clipboard = 2131886749;

    public static int send_compose = 2131886750;

    public static int send_files = 2131886751;

    public static int send_ping = 2131886752;

    public static int sendkeystrokes_disabled_toast = 2131886753;

    public static int sendkeystrokes_pref_category = 2131886754;

    public static int sendkeystrokes_pref_category_summary = 2131886755;

    public static int sendkeystrokes_pref_category_title = 2131886756;

    public static int sendkeystrokes_pref_enabled = 2131886757;

    public static int sendkeystrokes_pref_enabled_summary = 2131886758;

    public static int sendkeystrokes_safe_text_enabled = 2131886759;

    public static int sendkeystrokes_safe_text_enabled_summary = 2131886760;

    public static int sendkeystrokes_send_to = 2131886761;

    public static int sendkeystrokes_sent_text = 2131886762;

    public static int sendkeystrokes_textbox_hint = 2131886763;

    public static int sendkeystrokes_wrong_data = 2131886764;

    public static int set_default_sms_app_title = 2131886768;

    public static int set_group_message_as_mms = 2131886769;

    public static int set_group_message_as_mms_title = 2131886770;

    public static int set_long_text_as_mms = 2131886771;

    public static int set_long_text_as_mms_title = 2131886772;

    public static int set_privacy_options = 2131886773;

    public static int set_runcommand_name_as_title = 2131886774;

    public static int setting_persistent_notification = 2131886775;

    public static int setting_persistent_notification_description = 2131886776;

    public static int setting_persistent_notification_oreo = 2131886777;

    public static int settings = 2131886778;

    public static int settings_dark_mode = 2131886779;

    public static int settings_export_logs = 2131886780;

    public static int settings_export_logs_text = 2131886781;

    public static int settings_icon_description = 2131886782;

    public static int settings_more_settings_text = 2131886783;

    public static int settings_more_settings_title = 2131886784;

    public static int settings_rename = 2131886785;

    public static int sftp_action_mode_menu_delete = 2131886786;

    public static int sftp_manage_storage_permission_explanation = 2131886788;

    public static int sftp_missing_permission_error = 2131886789;

    public static int sftp_no_storage_locations_configured = 2131886790;

    public static int sftp_preference_add_storage_location_title = 2131886791;

    public static int sftp_preference_configured_storage_locations = 2131886792;

    public static int sftp_preference_edit_storage_location = 2131886793;

    public static int sftp_preference_key_add_storage = 2131886794;

    public static int sftp_preference_key_preference_category = 2131886795;

    public static int sftp_preference_key_storage_info = 2131886796;

    public static int sftp_preference_key_storage_info_list = 2131886797;

    public static int sftp_saf_permission_explanation = 2131886799;

    public static int sftp_storage_preference_click_to_select = 2131886802;

    public static int sftp_storage_preference_display_name = 2131886803;

    public static int sftp_storage_preference_display_name_already_used = 2131886804;

    public static int sftp_storage_preference_display_name_cannot_be_empty = 2131886805;

    public static int sftp_storage_preference_storage_location = 2131886806;

    public static int sftp_storage_preference_storage_location_already_configured = 2131886807;

    public static int share = 2131886808;

    public static int share_destination_customize = 2131886809;

    public static int share_destination_customize_summary_disabled = 2131886810;

    public static int share_destination_customize_summary_enabled = 2131886811;

    public static int share_destination_folder_preference = 2131886812;

    public static int share_notification_preference = 2131886813;

    public static int share_notification_preference_summary = 2131886814;

    public static int share_notifications_explanation = 2131886815;

    public static int share_optional_permission_explanation = 2131886816;

    public static int share_received_file = 2131886817;

    public static int share_to = 2131886818;

    public static int shareplugin_text_saved = 2131886819;

    public static int shellwen_chen_task = 2131886820;

    public static int show_keyboard = 2131886821;

    public static int show_mouse_and_keyboard = 2131886822;

    public static int show_notification_if_screen_off = 2131886823;

    public static int source_code = 2131886827;

    public static int source_code_url = 2131886828;

    public static int tap_to_answer = 2131886837;

    public static int tap_to_execute = 2131886838;

    public static int tap_to_open = 2131886839;

    public static int telepathy_permission_explanation = 2131886840;

    public static int telephony_optional_permission_explanation = 2131886841;

    public static int telephony_permission_explanation = 2131886842;

    public static int telephony_pref_blocked_dialog_desc = 2131886843;

    public static int telephony_pref_blocked_title = 2131886844;

    public static int thanks_to = 2131886846;

    public static int theme_dialog_title = 2131886847;

    public static int title_activity_notification_filter = 2131886848;

    public static int trusted_networks = 2131886851;

    public static int trusted_networks_desc = 2131886852;

    public static int undo = 2131886853;

    public static int unknown_device = 2131886854;

    public static int unknown_sender = 2131886855;

    public static int unreachable_description = 2131886856;

    public static int unreachable_device_dynamic_shortcut = 2131886857;

    public static int unreachable_device_url_share_text = 2131886858;

    public static int unreachable_share_toast = 2131886859;

    public static int use_digitizer = 2131886860;

    public static int user_display_name = 2131886861;

    public static int version = 2131886864;

    public static int view_status_title = 2131886865;

    public static int visit_contributors_homepage = 2131886866;

    public static int website = 2131886867;

    public static int website_url = 2131886868;
  }

  public static final class style {
    private style() {}

    public static int AboutButton = 2131951616;

    public static int AboutButton_TextView = 2131951617;

    public static int ActionModeStyle = 2131951618;

    public static int MainNavigationView = 2131951926;

    public static int PhoneBridgeButton_IconButton = 2131951964;

    public static int PhoneBridgeButton_IconButton_Secondary = 2131951965;

    public static int PhoneBridgeCardStyle = 2131951966;

    public static int PhoneBridgeCardStyle_Filled = 2131951967;

    public static int PhoneBridgeDialogStyle = 2131951968;

    public static int PhoneBridgeTheme = 2131951969;

    public static int PhoneBridgeThemeBase = 2131951972;

    public static int PhoneBridgeThemeBase_NoActionBar = 2131951973;

    public static int PhoneBridgeThemeBase_V27 = 2131951974;

    public static int PhoneBridgeTheme_NoActionBar = 2131951970;

    public static int PhoneBridgeTheme_Toolbar = 2131951971;

    public static int PreferenceThemeOverlay = 2131952018;

    public static int Preference_SwitchPreferenceMaterial = 2131952011;

    public static int Theme_Transparent = 2131952521;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] AutoGridLayout = new int[] {
      2130968768, 2130968910
    };

    public static int AutoGridLayout_changeColumnCountIfTheyHaveOnlyOneElement = 0;

    public static int AutoGridLayout_columnWidth = 1;
  }

  public static final class xml {
    private xml() {}

    public static int _generated_res_locale_config = 2132082688;

    public static int clipboardplugin_preferences = 2132082690;

    public static int data_extraction_rules = 2132082691;

    public static int digitizer_preferences = 2132082692;

    public static int fileprovider_paths = 2132082693;

    public static int findmyphoneplugin_preferences = 2132082694;

    public static int mouse_receiver_service = 2132082701;

    public static int mousepadplugin_preferences = 2132082702;

    public static int mousepadplugin_preferences_tv = 2132082703;

    public static int mprisplugin_preferences = 2132082704;

    public static int network_security_config = 2132082705;

    public static int presenterplugin_preferences = 2132082706;

    public static int remotecommandplugin_widget = 2132082707;

    public static int remotekeyboardplugin_keyboard = 2132082708;

    public static int remotekeyboardplugin_method = 2132082709;

    public static int remotekeyboardplugin_preferences = 2132082710;

    public static int runcommand_preferences = 2132082711;

    public static int sftpplugin_preferences = 2132082712;

    public static int shareplugin_preferences = 2132082713;

    public static int shortcuts = 2132082714;

    public static int smsplugin_preferences = 2132082715;

    public static int telephonyplugin_preferences = 2132082716;
  }
}
