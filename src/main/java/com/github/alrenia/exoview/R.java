package com.github.alrenia.exoview;

/** Application resources */
public final class R {
  private R() {}

  public static final class attr {
    public static int auto_show = 2130903091;
    public static int controller_background = 2130903151;
    public static int controller_display_mode = 2130903152;
    public static int controller_layout_id = 2130903153;
    public static int default_artwork = 2130903157;
    public static int enableGesture = 2130903175;
    public static int fastForwardIncrement = 2130903177;
    public static int fastforward_increment = 2130903178;
    public static int hide_during_ads = 2130903195;
    public static int hide_on_touch = 2130903196;
    public static int keep_content_on_player_reset = 2130903215;
    public static int player_layout_id = 2130903263;
    public static int repeat_toggle_modes = 2130903276;
    public static int resize_mode = 2130903277;
    public static int rewindIncrement = 2130903278;
    public static int rewind_increment = 2130903279;
    public static int showTimeout = 2130903295;
    public static int show_buffering = 2130903297;
    public static int show_shuffle_button = 2130903298;
    public static int show_timeout = 2130903299;
    public static int shutter_background_color = 2130903300;
    public static int surface_type = 2130903316;
    public static int use_artwork = 2130903365;
    public static int use_controller = 2130903366;
    public static int use_sensor_rotation = 2130903367;

    public static int ad_marker_color = 2130903074;
    public static int ad_marker_width = 2130903075;
    public static int bar_height = 2130903098;
    public static int buffered_color = 2130903100;
    public static int played_ad_marker_color = 2130903261;
    public static int played_color = 2130903262;
    public static int scrubber_color = 2130903281;
    public static int scrubber_disabled_size = 2130903282;
    public static int scrubber_dragged_size = 2130903283;
    public static int scrubber_drawable = 2130903284;
    public static int scrubber_enabled_size = 2130903285;
    public static int touch_target_height = 2130903359;
    public static int unplayed_color = 2130903364;
    public static int time_bar_min_update_interval = 2130903340;


    public static int alpha = 2130903081;

    public static int fontProviderAuthority = 2130903182;
    public static int fontProviderCerts = 2130903183;
    public static int fontProviderFetchStrategy = 2130903184;
    public static int fontProviderFetchTimeout = 2130903185;
    public static int fontProviderPackage = 2130903186;
    public static int fontProviderQuery = 2130903187;
    public static int fontVariationSettings = 2130903189;
    public static int fontStyle = 2130903188;
    public static int font = 2130903180;
    public static int fontWeight = 2130903190;
    public static int ttcIndex = 2130903363;

    public static int topWrapperTextSize = 2130903358;

    private attr() {}
  }

  public static final class color {
    public static int batterymeter_bolt_color = 2131034142;
    public static int batterymeter_charge_color = 2131034143;
    public static int batterymeter_frame_color = 2131034144;
    public static int dark_mode_icon_color_dual_tone_background = 2131034189;
    public static int dark_mode_icon_color_dual_tone_fill = 2131034190;
    public static int dark_mode_icon_color_single_tone = 2131034191;
    public static int default_playback_background = 2131034195;
    public static int exo_edit_mode_background_color = 2131034212;
    public static int exo_error_message_background_color = 2131034213;
    public static int light_mode_icon_color_dual_tone_background = 2131034232;
    public static int light_mode_icon_color_dual_tone_fill = 2131034233;
    public static int light_mode_icon_color_single_tone = 2131034234;
    public static int notification_action_color_filter = 2131034253;
    public static int notification_icon_bg_color = 2131034254;
    public static int notification_material_background_media_default_color = 2131034255;
    public static int primary_text_default_material_dark = 2131034260;
    public static int ripple_material_light = 2131034265;
    public static int secondary_text_default_material_dark = 2131034266;
    public static int secondary_text_default_material_light = 2131034267;

    private color() {}
  }

  public static final class dimen {
    public static int default_video_view_time_text_size = 2131099739;
    public static int notification_large_icon_height = 2131099760;
    public static int notification_large_icon_width = 2131099761;
    public static int notification_small_icon_size_as_large = 2131099767;
    public static int notification_subtext_size = 2131099768;

    public static int common_zero_dp = 2131099731;
    public static int compat_button_inset_horizontal_material = 2131099732;
    public static int compat_button_inset_vertical_material = 2131099733;
    public static int compat_button_padding_horizontal_material = 2131099734;
    public static int compat_button_padding_vertical_material = 2131099735;
    public static int compat_control_corner_material = 2131099736;
    public static int compat_notification_large_icon_max_height = 2131099737;
    public static int compat_notification_large_icon_max_width = 2131099738;
    public static int exo_media_button_height = 2131099742;
    public static int exo_media_button_width = 2131099743;
    public static int notification_action_icon_size = 2131099756;
    public static int notification_action_text_size = 2131099757;
    public static int notification_big_circle_margin = 2131099758;
    public static int notification_content_margin_start = 2131099759;
    public static int notification_main_column_padding_top = 2131099762;
    public static int notification_media_narrow_margin = 2131099763;
    public static int notification_right_icon_size = 2131099764;
    public static int notification_right_side_padding_top = 2131099765;
    public static int notification_small_icon_background_padding = 2131099766;
    public static int notification_top_pad = 2131099769;
    public static int notification_top_pad_large_text = 2131099770;
    public static int video_view_center_info_txt_size = 2131099780;
    public static int video_view_controller_margin = 2131099781;

    private dimen() {}
  }

  public static final class drawable {
    public static int ic_arrow_back_white_24dp = 2131165692;
    public static int ic_error_outline_white_48dp = 2131165695;
    public static int ic_fast_forward_white_36dp = 2131165696;
    public static int ic_fast_rewind_white_36dp = 2131165697;
    public static int ic_fullscreen_exit_white_36dp = 2131165698;
    public static int ic_fullscreen_white_36dp = 2131165699;
    public static int ic_pause_white_36dp = 2131165719;
    public static int ic_play_arrow_white_36dp = 2131165720;
    public static int ic_skip_next_white_36dp = 2131165721;

    public static int exo_controls_fastforward = 2131165565;
    public static int exo_controls_fullscreen_enter = 2131165566;
    public static int exo_controls_fullscreen_exit = 2131165567;
    public static int exo_controls_next = 2131165568;
    public static int exo_controls_pause = 2131165569;
    public static int exo_controls_play = 2131165570;
    public static int exo_controls_previous = 2131165571;
    public static int exo_controls_repeat_all = 2131165572;
    public static int exo_controls_repeat_off = 2131165573;
    public static int exo_controls_repeat_one = 2131165574;
    public static int exo_controls_rewind = 2131165575;
    public static int exo_controls_shuffle_off = 2131165576;
    public static int exo_controls_shuffle_on = 2131165577;
    public static int exo_controls_vr = 2131165578;
    public static int exo_edit_mode_logo = 2131165579;
    public static int exo_icon_circular_play = 2131165580;
    public static int exo_icon_fastforward = 2131165581;
    public static int exo_icon_fullscreen_enter = 2131165582;
    public static int exo_icon_fullscreen_exit = 2131165583;
    public static int exo_icon_next = 2131165584;
    public static int exo_icon_pause = 2131165585;
    public static int exo_icon_play = 2131165586;
    public static int exo_icon_previous = 2131165587;
    public static int exo_icon_repeat_all = 2131165588;
    public static int exo_icon_repeat_off = 2131165589;
    public static int exo_icon_repeat_one = 2131165590;
    public static int exo_icon_rewind = 2131165591;
    public static int exo_icon_shuffle_off = 2131165592;
    public static int exo_icon_shuffle_on = 2131165593;
    public static int exo_icon_stop = 2131165594;
    public static int exo_icon_vr = 2131165595;
    public static int exo_notification_fastforward = 2131165596;
    public static int exo_notification_next = 2131165597;
    public static int exo_notification_pause = 2131165598;
    public static int exo_notification_play = 2131165599;
    public static int exo_notification_previous = 2131165600;
    public static int exo_notification_rewind = 2131165601;
    public static int exo_notification_small_icon = 2131165602;
    public static int exo_notification_stop = 2131165603;
    public static int notification_action_background = 2131165747;
    public static int notification_bg = 2131165748;
    public static int notification_bg_low = 2131165749;
    public static int notification_bg_low_normal = 2131165750;
    public static int notification_bg_low_pressed = 2131165751;
    public static int notification_bg_normal = 2131165752;
    public static int notification_bg_normal_pressed = 2131165753;
    public static int notification_icon_background = 2131165754;
    public static int notification_template_icon_bg = 2131165755;
    public static int notification_template_icon_low_bg = 2131165756;
    public static int notification_tile_bg = 2131165757;
    public static int notify_panel_notification_icon_bg = 2131165758;

    private drawable() {}
  }

  public static final class id {
    public static int action0 = 2131230727;
    public static int action_container = 2131230735;
    public static int action_divider = 2131230737;
    public static int action_image = 2131230738;
    public static int action_text = 2131230745;
    public static int actions = 2131230746;
    public static int always = 2131230754;
    public static int async = 2131230759;
    public static int blocking = 2131230763;
    public static int cancel_action = 2131230787;
    public static int chronometer = 2131230795;
    public static int controllerWrapper = 2131230803;
    public static int end_padder = 2131230841;

    public static int exo_ad_overlay = 2131230842;
    public static int exo_artwork = 2131230843;
    public static int exo_buffering = 2131230844;
    public static int exo_content_frame = 2131230845;
    public static int exo_controller = 2131230846;
    public static int exo_controller_placeholder = 2131230847;
    public static int exo_duration = 2131230848;
    public static int exo_error_message = 2131230849;
    public static int exo_ffwd = 2131230850;
    public static int exo_next = 2131230851;
    public static int exo_overlay = 2131230852;
    public static int exo_pause = 2131230853;
    public static int exo_play = 2131230854;
    public static int exo_position = 2131230891;
    public static int exo_prev = 2131230892;
    public static int exo_progress = 2131230893;
    public static int exo_progress_placeholder = 2131230894;
    public static int exo_repeat_toggle = 2131230895;
    public static int exo_rew = 2131230896;
    public static int exo_shuffle = 2131230897;
    public static int exo_shutter = 2131230898;
    public static int exo_subtitles = 2131230899;
    public static int exo_track_selection_view = 2131230900;
    public static int exo_vr = 2131230901;

    public static int exo_player_artwork = 2131230855;
    public static int exo_player_battery_landscape = 2131230856;
    public static int exo_player_center_error = 2131230857;
    public static int exo_player_center_info_wrapper = 2131230858;
    public static int exo_player_center_text = 2131230859;
    public static int exo_player_content_frame = 2131230860;
    public static int exo_player_controller = 2131230861;
    public static int exo_player_controller_back = 2131230862;
    public static int exo_player_controller_back_landscape = 2131230863;
    public static int exo_player_controller_bottom = 2131230864;
    public static int exo_player_controller_bottom_custom_view_landscape = 2131230865;
    public static int exo_player_controller_bottom_landscape = 2131230866;
    public static int exo_player_controller_placeholder = 2131230867;
    public static int exo_player_controller_top = 2131230868;
    public static int exo_player_controller_top_custom_view = 2131230869;
    public static int exo_player_controller_top_custom_view_landscape = 2131230870;
    public static int exo_player_controller_top_landscape = 2131230871;
    public static int exo_player_duration = 2131230872;
    public static int exo_player_enter_fullscreen = 2131230873;
    public static int exo_player_exit_fullscreen = 2131230874;
    public static int exo_player_loading = 2131230875;
    public static int exo_player_next_landscape = 2131230876;
    public static int exo_player_overlay = 2131230877;
    public static int exo_player_pause = 2131230878;
    public static int exo_player_pause_landscape = 2131230879;
    public static int exo_player_play = 2131230880;
    public static int exo_player_play_landscape = 2131230881;
    public static int exo_player_play_wrapper_landscape = 2131230882;
    public static int exo_player_position = 2131230883;
    public static int exo_player_position_duration_landscape = 2131230884;
    public static int exo_player_progress = 2131230885;
    public static int exo_player_progress_landscape = 2131230886;
    public static int exo_player_shutter = 2131230887;
    public static int exo_player_time_landscape = 2131230888;
    public static int exo_player_video_name = 2131230889;
    public static int exo_player_video_name_landscape = 2131230890;

    public static int fill = 2131230907;
    public static int fit = 2131230910;
    public static int fixed_height = 2131230911;
    public static int fixed_width = 2131230912;
    public static int forever = 2131230915;
    public static int icon = 2131230921;
    public static int icon_group = 2131230922;
    public static int info = 2131230927;
    public static int italic = 2131230932;
    public static int line1 = 2131230939;
    public static int line3 = 2131230940;
    public static int media_actions = 2131230947;
    public static int never = 2131230992;
    public static int none = 2131230993;
    public static int normal = 2131230994;
    public static int notification_background = 2131230995;
    public static int notification_main_column = 2131230997;
    public static int notification_main_column_container = 2131230998;
    public static int right_icon = 2131231026;
    public static int right_side = 2131231027;
    public static int status_bar_latest_event_content = 2131231074;
    public static int surface_view = 2131231081;
    public static int tag_transition_group = 2131231083;
    public static int tag_unhandled_key_event_manager = 2131231084;
    public static int tag_unhandled_key_listeners = 2131231085;
    public static int text = 2131231087;
    public static int text2 = 2131231088;
    public static int texture_view = 2131231092;
    public static int time = 2131231094;
    public static int title = 2131231096;
    public static int when_playing = 2131231124;

    private id() {}
  }

  public static final class integer {
    public static int cancel_button_image_alpha = 2131296258;
    public static int exo_media_button_opacity_percentage_disabled = 2131296260;
    public static int exo_media_button_opacity_percentage_enabled = 2131296261;
    public static int status_bar_notification_info_maxnum = 2131296263;

    private integer() {}
  }

  public static final class layout {
    public static int exo_player_view = 2131361866;
    public static int exo_simple_player_view = 2131361867;

    public static int exo_list_divider = 2131361859;
    public static int exo_playback_control_view = 2131361860;
    public static int exo_playback_controller_bottom = 2131361861;
    public static int exo_playback_controller_bottom_landscape = 2131361862;
    public static int exo_playback_controller_top = 2131361863;
    public static int exo_playback_controller_top_landscape = 2131361864;
    public static int exo_player_control_view = 2131361865;
    public static int exo_track_selection_dialog = 2131361868;
    public static int exo_video_playback_control_view = 2131361869;
    public static int exo_video_view = 2131361870;
    public static int notification_action = 2131361882;
    public static int notification_action_tombstone = 2131361883;
    public static int notification_media_action = 2131361884;
    public static int notification_media_cancel_action = 2131361885;
    public static int notification_template_big_media = 2131361886;
    public static int notification_template_big_media_custom = 2131361887;
    public static int notification_template_big_media_narrow = 2131361888;
    public static int notification_template_big_media_narrow_custom = 2131361889;
    public static int notification_template_custom_big = 2131361890;
    public static int notification_template_icon_group = 2131361891;
    public static int notification_template_lines_media = 2131361892;
    public static int notification_template_media = 2131361893;
    public static int notification_template_media_custom = 2131361894;
    public static int notification_template_part_chronometer = 2131361895;
    public static int notification_template_part_time = 2131361896;

    private layout() {}
  }

  /** String resources. */
  public static final class string {
    public static int app_name = 2131558462;
    public static int default_video_combined_time = 2131558622;
    public static int default_video_time = 2131558623;

    public static int exo_controls_fastforward_description = 2131558748;
    public static int exo_controls_fullscreen_description = 2131558749;
    public static int exo_controls_hide = 2131558750;
    public static int exo_controls_next_description = 2131558751;
    public static int exo_controls_pause_description = 2131558752;
    public static int exo_controls_play_description = 2131558753;
    public static int exo_controls_previous_description = 2131558754;
    public static int exo_controls_repeat_all_description = 2131558755;
    public static int exo_controls_repeat_off_description = 2131558756;
    public static int exo_controls_repeat_one_description = 2131558757;
    public static int exo_controls_rewind_description = 2131558758;
    public static int exo_controls_show = 2131558759;
    public static int exo_controls_shuffle_off_description = 2131558760;
    public static int exo_controls_shuffle_on_description = 2131558761;
    public static int exo_controls_stop_description = 2131558762;
    public static int exo_controls_vr_description = 2131558763;
    public static int exo_download_completed = 2131558764;
    public static int exo_download_description = 2131558765;
    public static int exo_download_downloading = 2131558766;
    public static int exo_download_failed = 2131558767;
    public static int exo_download_notification_channel_name = 2131558768;
    public static int exo_download_removing = 2131558769;
    public static int exo_item_list = 2131558770;
    public static int exo_track_bitrate = 2131558771;
    public static int exo_track_mono = 2131558772;
    public static int exo_track_resolution = 2131558773;
    public static int exo_track_role_alternate = 2131558774;
    public static int exo_track_role_closed_captions = 2131558775;
    public static int exo_track_role_commentary = 2131558776;
    public static int exo_track_role_supplementary = 2131558777;
    public static int exo_track_selection_auto = 2131558778;
    public static int exo_track_selection_none = 2131558779;
    public static int exo_track_selection_title_audio = 2131558780;
    public static int exo_track_selection_title_text = 2131558781;
    public static int exo_track_selection_title_video = 2131558782;
    public static int exo_track_stereo = 2131558783;
    public static int exo_track_surround = 2131558784;
    public static int exo_track_surround_5_point_1 = 2131558785;
    public static int exo_track_surround_7_point_1 = 2131558786;
    public static int exo_track_unknown = 2131558787;
    public static int player_error = 2131559061;

    public static int status_bar_notification_info_overflow = 2131559190;

    private string() {}
  }

  public static final class style {
    public static int ExoMediaButton = 2131624101;
    public static int ExoMediaButton_FastForward = 2131624102;
    public static int ExoMediaButton_Next = 2131624103;
    public static int ExoMediaButton_Pause = 2131624104;
    public static int ExoMediaButton_Play = 2131624105;
    public static int ExoMediaButton_Previous = 2131624106;
    public static int ExoMediaButton_Rewind = 2131624107;
    public static int ExoMediaButton_VR = 2131624108;
    public static int TextAppearance_Compat_Notification = 2131624199;
    public static int TextAppearance_Compat_Notification_Info = 2131624200;
    public static int TextAppearance_Compat_Notification_Info_Media = 2131624201;
    public static int TextAppearance_Compat_Notification_Line2 = 2131624202;
    public static int TextAppearance_Compat_Notification_Line2_Media = 2131624203;
    public static int TextAppearance_Compat_Notification_Media = 2131624204;
    public static int TextAppearance_Compat_Notification_Time = 2131624205;
    public static int TextAppearance_Compat_Notification_Time_Media = 2131624206;
    public static int TextAppearance_Compat_Notification_Title = 2131624207;
    public static int TextAppearance_Compat_Notification_Title_Media = 2131624208;
    public static int Widget_Compat_NotificationActionContainer = 2131624353;
    public static int Widget_Compat_NotificationActionText = 2131624354;

    private style() {}
  }

  public static final class styleable {
    public static int AspectRatioFrameLayout_resize_mode;

    public static int[] AspectRatioFrameLayout = {R.attr.resize_mode};

    public static int ExoVideoPlaybackControlView_controller_background;
    public static int ExoVideoPlaybackControlView_controller_display_mode = 1;
    public static int ExoVideoPlaybackControlView_controller_layout_id = 2;
    public static int ExoVideoPlaybackControlView_enableGesture = 3;
    public static int ExoVideoPlaybackControlView_fastforward_increment = 4;
    public static int ExoVideoPlaybackControlView_repeat_toggle_modes = 5;
    public static int ExoVideoPlaybackControlView_rewind_increment = 6;
    public static int ExoVideoPlaybackControlView_show_shuffle_button = 7;
    public static int ExoVideoPlaybackControlView_show_timeout = 8;

    public static int[] ExoVideoPlaybackControlView = {
            R.attr.controller_background, R.attr.controller_display_mode,
            R.attr.controller_layout_id, R.attr.enableGesture,
            R.attr.fastforward_increment, R.attr.repeat_toggle_modes,
            R.attr.rewind_increment, R.attr.show_shuffle_button,
            R.attr.show_timeout
    };

    public static int ColorStateListItem_alpha = 2;
    public static int ColorStateListItem_android_alpha = 1;
    public static int ColorStateListItem_android_color;

    public static int[] ColorStateListItem = {
            16843173, 16843551, R.attr.alpha
    };

    public static int PlayerControlView_ad_marker_color;
    public static int PlayerControlView_ad_marker_width = 1;
    public static int PlayerControlView_bar_height = 2;
    public static int PlayerControlView_buffered_color = 3;
    public static int PlayerControlView_controller_layout_id = 4;
    public static int PlayerControlView_fastforward_increment = 5;
    public static int PlayerControlView_played_ad_marker_color = 6;
    public static int PlayerControlView_played_color = 7;
    public static int PlayerControlView_repeat_toggle_modes = 8;
    public static int PlayerControlView_rewind_increment = 9;
    public static int PlayerControlView_scrubber_color = 10;
    public static int PlayerControlView_scrubber_disabled_size = 11;
    public static int PlayerControlView_scrubber_dragged_size = 12;
    public static int PlayerControlView_scrubber_drawable = 13;
    public static int PlayerControlView_scrubber_enabled_size = 14;
    public static int PlayerControlView_show_shuffle_button = 15;
    public static int PlayerControlView_show_timeout = 16;
    public static int PlayerControlView_time_bar_min_update_interval = 17;
    public static int PlayerControlView_touch_target_height = 18;
    public static int PlayerControlView_unplayed_color = 19;

    public static int[] PlayerControlView = {
            R.attr.ad_marker_color, R.attr.ad_marker_width, R.attr.bar_height,
            R.attr.buffered_color, R.attr.controller_layout_id,
            R.attr.fastforward_increment, R.attr.played_ad_marker_color,
            R.attr.played_color, R.attr.repeat_toggle_modes,
            R.attr.rewind_increment, R.attr.scrubber_color,
            R.attr.scrubber_disabled_size, R.attr.scrubber_dragged_size,
            R.attr.scrubber_drawable, R.attr.scrubber_enabled_size,
            R.attr.show_shuffle_button, R.attr.show_timeout,
            R.attr.time_bar_min_update_interval, R.attr.touch_target_height,
            R.attr.unplayed_color
    };

    public static int DefaultTimeBar_ad_marker_color;
    public static int DefaultTimeBar_ad_marker_width = 1;
    public static int DefaultTimeBar_bar_height = 2;
    public static int DefaultTimeBar_buffered_color = 3;
    public static int DefaultTimeBar_played_ad_marker_color = 4;
    public static int DefaultTimeBar_played_color = 5;
    public static int DefaultTimeBar_scrubber_color = 6;
    public static int DefaultTimeBar_scrubber_disabled_size = 7;
    public static int DefaultTimeBar_scrubber_dragged_size = 8;
    public static int DefaultTimeBar_scrubber_drawable = 9;
    public static int DefaultTimeBar_scrubber_enabled_size = 10;
    public static int DefaultTimeBar_touch_target_height = 11;
    public static int DefaultTimeBar_unplayed_color = 12;

    public static int[] DefaultTimeBar = {
            R.attr.ad_marker_color,
            R.attr.ad_marker_width,
            R.attr.bar_height,
            R.attr.buffered_color,
            R.attr.played_ad_marker_color,
            R.attr.played_color,
            R.attr.scrubber_color,
            R.attr.scrubber_disabled_size,
            R.attr.scrubber_dragged_size,
            R.attr.scrubber_drawable,
            R.attr.scrubber_enabled_size,
            R.attr.touch_target_height,
            R.attr.unplayed_color};

    public static int PlayerView_ad_marker_color = 0;
    public static int PlayerView_ad_marker_width = 1;
    public static int PlayerView_auto_show = 2;
    public static int PlayerView_bar_height = 3;
    public static int PlayerView_buffered_color = 4;
    public static int PlayerView_controller_layout_id = 5;
    public static int PlayerView_default_artwork = 6;
    public static int PlayerView_fastforward_increment = 7;
    public static int PlayerView_hide_during_ads = 8;
    public static int PlayerView_hide_on_touch = 9;
    public static int PlayerView_keep_content_on_player_reset = 10;
    public static int PlayerView_played_ad_marker_color = 11;
    public static int PlayerView_played_color = 12;
    public static int PlayerView_player_layout_id = 13;
    public static int PlayerView_repeat_toggle_modes = 14;
    public static int PlayerView_resize_mode = 15;
    public static int PlayerView_rewind_increment = 16;
    public static int PlayerView_scrubber_color = 17;
    public static int PlayerView_scrubber_disabled_size = 18;
    public static int PlayerView_scrubber_dragged_size = 19;
    public static int PlayerView_scrubber_drawable = 20;
    public static int PlayerView_scrubber_enabled_size = 21;
    public static int PlayerView_show_buffering = 22;
    public static int PlayerView_show_shuffle_button = 23;
    public static int PlayerView_show_timeout = 24;
    public static int PlayerView_shutter_background_color = 25;
    public static int PlayerView_surface_type = 26;
    public static int PlayerView_time_bar_min_update_interval = 27;
    public static int PlayerView_touch_target_height = 28;
    public static int PlayerView_unplayed_color = 29;
    public static int PlayerView_use_artwork = 30;
    public static int PlayerView_use_controller = 31;
    public static int PlayerView_use_sensor_rotation = 32;

    public static int[] PlayerView = {
            R.attr.ad_marker_color, R.attr.ad_marker_width, R.attr.auto_show,
            R.attr.bar_height, R.attr.buffered_color,
            R.attr.controller_layout_id, R.attr.default_artwork,
            R.attr.fastforward_increment, R.attr.hide_during_ads,
            R.attr.hide_on_touch, R.attr.keep_content_on_player_reset,
            R.attr.played_ad_marker_color, R.attr.played_color,
            R.attr.player_layout_id, R.attr.repeat_toggle_modes,
            R.attr.resize_mode, R.attr.rewind_increment,
            R.attr.scrubber_color, R.attr.scrubber_disabled_size,
            R.attr.scrubber_dragged_size, R.attr.scrubber_drawable,
            R.attr.scrubber_enabled_size, R.attr.show_buffering,
            R.attr.show_shuffle_button, R.attr.show_timeout,
            R.attr.shutter_background_color, R.attr.surface_type,
            R.attr.time_bar_min_update_interval, R.attr.touch_target_height,
            R.attr.unplayed_color, R.attr.use_artwork, R.attr.use_controller,
            R.attr.use_sensor_rotation
    };

    public static int[] FontFamily = {
            R.attr.fontProviderAuthority,
            R.attr.fontProviderCerts,
            R.attr.fontProviderFetchStrategy,
            R.attr.fontProviderFetchTimeout,
            R.attr.fontProviderPackage,
            R.attr.fontProviderQuery
    };

    public static int[] FontFamilyFont = {
            android.R.attr.font,
            android.R.attr.fontWeight,
            android.R.attr.fontStyle,
            android.R.attr.ttcIndex,
            android.R.attr.fontVariationSettings,
            R.attr.font,
            R.attr.fontStyle,
            R.attr.fontVariationSettings,
            R.attr.fontWeight,
            R.attr.ttcIndex
    };

    public static int[] GradientColor = {
            android.R.attr.startColor,
            android.R.attr.endColor,
            android.R.attr.type,
            android.R.attr.centerX,
            android.R.attr.centerY,
            android.R.attr.gradientRadius,
            android.R.attr.tileMode,
            android.R.attr.centerColor,
            android.R.attr.startX,
            android.R.attr.startY,
            android.R.attr.endX,
            android.R.attr.endY
    };

    public static int GradientColor_android_centerColor = 7;
    public static int GradientColor_android_centerX = 3;
    public static int GradientColor_android_centerY = 4;
    public static int GradientColor_android_endColor = 1;
    public static int GradientColor_android_endX = 10;
    public static int GradientColor_android_endY = 11;
    public static int GradientColor_android_gradientRadius = 5;
    public static int GradientColor_android_startColor;
    public static int GradientColor_android_startX = 8;
    public static int GradientColor_android_startY = 9;
    public static int GradientColor_android_tileMode = 6;
    public static int GradientColor_android_type = 2;

    public static int[] GradientColorItem = {android.R.attr.color, android.R.attr.offset};
    public static int GradientColorItem_android_color;
    public static int GradientColorItem_android_offset = 1;

    public static int FontFamily_fontProviderAuthority;
    public static int FontFamily_fontProviderCerts = 1;
    public static int FontFamily_fontProviderFetchStrategy = 2;
    public static int FontFamily_fontProviderFetchTimeout = 3;
    public static int FontFamily_fontProviderPackage = 4;
    public static int FontFamily_fontProviderQuery = 5;

    public static int FontFamilyFont_android_font;
    public static int FontFamilyFont_android_fontStyle = 2;
    public static int FontFamilyFont_android_fontVariationSettings = 4;
    public static int FontFamilyFont_android_fontWeight = 1;
    public static int FontFamilyFont_android_ttcIndex = 3;
    public static int FontFamilyFont_font = 5;
    public static int FontFamilyFont_fontStyle = 6;
    public static int FontFamilyFont_fontVariationSettings = 7;
    public static int FontFamilyFont_fontWeight = 8;
    public static int FontFamilyFont_ttcIndex = 9;

    private styleable() {

    }
  }
}
