/*
 * Maps drawable names to fixed int identifiers, one public static final field per name, with no
 * methods and no mutable state. Most fields get their value from a literal initializer, which
 * makes them compile-time constants. Seven are declared blank and assigned in the static
 * initializer at the bottom, so their values exist only once the class has been initialized. Read
 * in declaration order the values rise strictly, with gaps, and no two fields share a value,
 * whichever of the two ways a field is set.
 */
package app.resources;

/**
 * Holds only static constants: callers read fields directly, such as DrawableIds.abc_vector_test.
 * Nothing in this class looks up or checks a value at run time.
 */
public final class DrawableIds {
  /**
   * Because this initializer is a literal, javac copies 2131165190 into every class that reads the
   * field. Changing the number here has no effect on such callers until they are compiled again.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;

  public static final int abc_action_bar_item_background_material = 2131165191;

  public static final int abc_btn_borderless_material = 2131165192;

  public static final int abc_btn_check_material = 2131165193;

  public static final int abc_btn_check_material_anim = 2131165194;

  public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;

  public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;

  public static final int abc_btn_colored_material = 2131165197;

  public static final int abc_btn_default_mtrl_shape = 2131165198;

  public static final int abc_btn_radio_material = 2131165199;

  public static final int abc_btn_radio_material_anim = 2131165200;

  public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;

  public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;

  public static final int abc_cab_background_internal_bg = 2131165205;

  public static final int abc_cab_background_top_material = 2131165206;

  public static final int abc_cab_background_top_mtrl_alpha = 2131165207;

  public static final int abc_control_background_material = 2131165208;

  public static final int abc_dialog_material_background = 2131165209;

  public static final int abc_edit_text_material = 2131165210;

  public static final int abc_ic_ab_back_material = 2131165211;

  public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;

  public static final int abc_ic_clear_material = 2131165213;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;

  public static final int abc_ic_go_search_api_material = 2131165215;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;

  public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;

  public static final int abc_ic_menu_overflow_material = 2131165218;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;

  public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;

  public static final int abc_ic_search_api_material = 2131165222;

  public static final int abc_ic_voice_search_api_material = 2131165223;

  public static final int abc_item_background_holo_dark = 2131165224;

  public static final int abc_item_background_holo_light = 2131165225;

  public static final int abc_list_divider_material = 2131165226;

  public static final int abc_list_divider_mtrl_alpha = 2131165227;

  public static final int abc_list_focused_holo = 2131165228;

  public static final int abc_list_longpressed_holo = 2131165229;

  public static final int abc_list_pressed_holo_dark = 2131165230;

  public static final int abc_list_pressed_holo_light = 2131165231;

  public static final int abc_list_selector_background_transition_holo_dark = 2131165232;

  public static final int abc_list_selector_background_transition_holo_light = 2131165233;

  public static final int abc_list_selector_disabled_holo_dark = 2131165234;

  public static final int abc_list_selector_disabled_holo_light = 2131165235;

  public static final int abc_list_selector_holo_dark = 2131165236;

  public static final int abc_list_selector_holo_light = 2131165237;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165238;

  public static final int abc_popup_background_mtrl_mult = 2131165239;

  public static final int abc_ratingbar_indicator_material = 2131165240;

  public static final int abc_ratingbar_material = 2131165241;

  public static final int abc_ratingbar_small_material = 2131165242;

  public static final int abc_scrubber_control_off_mtrl_alpha = 2131165243;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165244;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165245;

  public static final int abc_scrubber_primary_mtrl_alpha = 2131165246;

  public static final int abc_scrubber_track_mtrl_alpha = 2131165247;

  public static final int abc_seekbar_thumb_material = 2131165248;

  public static final int abc_seekbar_tick_mark_material = 2131165249;

  public static final int abc_seekbar_track_material = 2131165250;

  public static final int abc_spinner_mtrl_am_alpha = 2131165251;

  public static final int abc_spinner_textfield_background_material = 2131165252;

  /**
   * Values skip from 2131165252 to 2131165255 here, so consecutive fields need not differ by one.
   * Code that walks a range of these ids by adding 1 would reach numbers that no field names.
   */
  public static final int abc_switch_thumb_material = 2131165255;

  public static final int abc_switch_track_mtrl_alpha = 2131165256;

  public static final int abc_tab_indicator_material = 2131165257;

  public static final int abc_tab_indicator_mtrl_alpha = 2131165258;

  public static final int abc_text_cursor_material = 2131165259;

  public static final int abc_textfield_activated_mtrl_alpha = 2131165263;

  public static final int abc_textfield_default_mtrl_alpha = 2131165264;

  public static final int abc_textfield_search_activated_mtrl_alpha = 2131165265;

  public static final int abc_textfield_search_default_mtrl_alpha = 2131165266;

  public static final int abc_textfield_search_material = 2131165267;

  public static final int abc_vector_test = 2131165268;

  /**
   * Another gap: the previous value is 2131165268 and this one is 2131165271. Later entries jump
   * further, for example from 2131165296 to 2131165322 before design_fab_background.
   */
  public static final int avd_hide_password = 2131165271;

  public static final int avd_show_password = 2131165272;

  public static final int btn_checkbox_checked_mtrl = 2131165289;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165290;

  public static final int btn_checkbox_unchecked_mtrl = 2131165291;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165292;

  public static final int btn_radio_off_mtrl = 2131165293;

  public static final int btn_radio_off_to_on_mtrl_animation = 2131165294;

  public static final int btn_radio_on_mtrl = 2131165295;

  public static final int btn_radio_on_to_off_mtrl_animation = 2131165296;

  public static final int design_fab_background = 2131165322;

  public static final int design_ic_visibility = 2131165323;

  public static final int design_ic_visibility_off = 2131165324;

  /**
   * Blank final: its value, 2131165325, is set in the static block, and it keeps the rising order
   * because it falls between 2131165324 and 2131165326. Unlike its neighbours it is not a constant
   * expression, so it cannot be a switch case label or an annotation argument. Readers fetch it at
   * run time instead of having it copied in.
   */
  public static final int design_password_eye;

  public static final int design_snackbar_background = 2131165326;

  public static final int ic_clock_black_24dp = 2131165340;

  public static final int ic_keyboard_black_24dp = 2131165345;

  public static final int ic_mtrl_checked_circle = 2131165347;

  public static final int ic_mtrl_chip_checked_black = 2131165348;

  public static final int ic_mtrl_chip_checked_circle = 2131165349;

  public static final int ic_mtrl_chip_close_circle = 2131165350;

  public static final int material_cursor_drawable = 2131165368;

  /**
   * Also assigned in the static block, with 2131165369, the one value between
   * material_cursor_drawable's 2131165368 and the 2131165370 below.
   */
  public static final int material_ic_calendar_black_24dp;

  public static final int material_ic_clear_black_24dp = 2131165370;

  /**
   * Set in the static block to 2131165371, filling the slot between 2131165370 and 2131165372. The
   * same run-time read rules as design_password_eye apply.
   */
  public static final int material_ic_edit_black_24dp;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165372;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 2131165373;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131165374;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165375;

  public static final int material_ic_menu_arrow_down_black_24dp = 2131165376;

  public static final int material_ic_menu_arrow_up_black_24dp = 2131165377;

  public static final int mtrl_dialog_background = 2131165401;

  /**
   * This field and the next are both static-block assignments, 2131165402 and 2131165403, sitting
   * between 2131165401 and 2131165404.
   */
  public static final int mtrl_dropdown_arrow;

  public static final int mtrl_ic_arrow_drop_down;

  public static final int mtrl_ic_arrow_drop_up = 2131165404;

  /**
   * Assigned 2131165405 in the static block, between mtrl_ic_arrow_drop_up and mtrl_ic_error.
   */
  public static final int mtrl_ic_cancel;

  public static final int mtrl_ic_error = 2131165406;

  public static final int mtrl_navigation_bar_item_background = 2131165407;

  public static final int mtrl_popupmenu_background = 2131165408;

  public static final int mtrl_popupmenu_background_dark = 2131165409;

  public static final int mtrl_tabs_default_indicator = 2131165410;

  /**
   * The last blank final, given 2131165417 in the static block. The next field starts at
   * 2131165419, so 2131165418 has no name here.
   */
  public static final int navigation_empty_icon;

  public static final int notification_action_background = 2131165419;

  public static final int notification_bg = 2131165420;

  public static final int notification_bg_low = 2131165421;

  public static final int notification_bg_low_normal = 2131165422;

  public static final int notification_bg_low_pressed = 2131165423;

  public static final int notification_bg_normal = 2131165424;

  public static final int notification_bg_normal_pressed = 2131165425;

  public static final int notification_icon_background = 2131165426;

  public static final int notification_template_icon_bg = 2131165427;

  public static final int notification_template_icon_low_bg = 2131165428;

  public static final int notification_tile_bg = 2131165429;

  public static final int notify_panel_notification_icon_bg = 2131165430;

  /**
   * After notify_panel_notification_icon_bg at 2131165430 the values jump to 2131165450. They then
   * skip 2131165451 before the two tooltip entries.
   */
  public static final int test_custom_background = 2131165450;

  public static final int tooltip_frame_dark = 2131165452;

  public static final int tooltip_frame_light = 2131165453;

  static {
    // Runs once when the class is initialized, which the JVM does before another class can read
    // any of these fields, so such readers never see the default zero. The compiler requires each
    // blank final to be assigned exactly once on this path. Deleting a line here or assigning a
    // field twice is therefore a compile error.
    design_password_eye = 2131165325;
    material_ic_calendar_black_24dp = 2131165369;
    material_ic_edit_black_24dp = 2131165371;
    mtrl_dropdown_arrow = 2131165402;
    mtrl_ic_arrow_drop_down = 2131165403;
    mtrl_ic_cancel = 2131165405;
    // Keeps the same rising order as the declarations. A new blank final needs both its
    // declaration above and an assignment in this block.
    navigation_empty_icon = 2131165417;
  }
}
