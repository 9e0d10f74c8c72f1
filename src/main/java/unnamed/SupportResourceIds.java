/*
 * Gathers named int constants, with no methods and no other state, so other code can refer to each
 * number by name. The fields fall into four runs by name prefix. Within each run the values rise
 * by exactly one from field to field in the order written, and between runs the numbers jump.
 * Names ascend alphabetically in the same order as their values, and no two fields share a value,
 * so any two of them compare unequal.
 */
package unnamed;

/**
 * Every field is static final and set from an int literal, so each is a compile-time constant that
 * javac copies into any class reading it. After editing a value here, recompile every class that
 * uses it, or that class keeps the old number. The class is final, so no subclass can add to or
 * hide these fields.
 */
public final class SupportResourceIds {
    /**
     * The abc_ run spans 86 fields, from 2131230726 here to 2131230811 at abc_vector_test. Since
     * 2131230811 minus 2131230726 is 85, every value in between appears exactly once.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
    public static final int abc_action_bar_item_background_material = 2131230727;
    public static final int abc_btn_borderless_material = 2131230728;
    public static final int abc_btn_check_material = 2131230729;
    public static final int abc_btn_check_material_anim = 2131230730;
    /**
     * The trailing digits in a name do not track its value: _000 here and _015 on the next field
     * hold the neighbouring values 2131230731 and 2131230732.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;
    public static final int abc_btn_colored_material = 2131230733;
    public static final int abc_btn_default_mtrl_shape = 2131230734;
    public static final int abc_btn_radio_material = 2131230735;
    public static final int abc_btn_radio_material_anim = 2131230736;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230737;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230738;
    /**
     * Likewise, _00001 and _00012 differ by 11 in their names but hold the consecutive values
     * 2131230739 and 2131230740.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230739;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230740;
    public static final int abc_cab_background_internal_bg = 2131230741;
    public static final int abc_cab_background_top_material = 2131230742;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230743;
    public static final int abc_control_background_material = 2131230744;
    public static final int abc_dialog_material_background = 2131230745;
    public static final int abc_edit_text_material = 2131230746;
    public static final int abc_ic_ab_back_material = 2131230747;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230748;
    public static final int abc_ic_clear_material = 2131230749;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230750;
    public static final int abc_ic_go_search_api_material = 2131230751;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230752;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230753;
    public static final int abc_ic_menu_overflow_material = 2131230754;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230755;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230756;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230757;
    public static final int abc_ic_search_api_material = 2131230758;
    public static final int abc_ic_star_black_16dp = 2131230759;
    public static final int abc_ic_star_black_36dp = 2131230760;
    public static final int abc_ic_star_black_48dp = 2131230761;
    public static final int abc_ic_star_half_black_16dp = 2131230762;
    public static final int abc_ic_star_half_black_36dp = 2131230763;
    public static final int abc_ic_star_half_black_48dp = 2131230764;
    public static final int abc_ic_voice_search_api_material = 2131230765;
    public static final int abc_item_background_holo_dark = 2131230766;
    public static final int abc_item_background_holo_light = 2131230767;
    public static final int abc_list_divider_material = 2131230768;
    public static final int abc_list_divider_mtrl_alpha = 2131230769;
    public static final int abc_list_focused_holo = 2131230770;
    public static final int abc_list_longpressed_holo = 2131230771;
    public static final int abc_list_pressed_holo_dark = 2131230772;
    public static final int abc_list_pressed_holo_light = 2131230773;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230774;
    public static final int abc_list_selector_background_transition_holo_light = 2131230775;
    public static final int abc_list_selector_disabled_holo_dark = 2131230776;
    public static final int abc_list_selector_disabled_holo_light = 2131230777;
    public static final int abc_list_selector_holo_dark = 2131230778;
    public static final int abc_list_selector_holo_light = 2131230779;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230780;
    public static final int abc_popup_background_mtrl_mult = 2131230781;
    public static final int abc_ratingbar_indicator_material = 2131230782;
    public static final int abc_ratingbar_material = 2131230783;
    public static final int abc_ratingbar_small_material = 2131230784;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230785;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230786;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230787;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230788;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230789;
    public static final int abc_seekbar_thumb_material = 2131230790;
    public static final int abc_seekbar_tick_mark_material = 2131230791;
    public static final int abc_seekbar_track_material = 2131230792;
    public static final int abc_spinner_mtrl_am_alpha = 2131230793;
    public static final int abc_spinner_textfield_background_material = 2131230794;
    public static final int abc_switch_thumb_material = 2131230795;
    public static final int abc_switch_track_mtrl_alpha = 2131230796;
    public static final int abc_tab_indicator_material = 2131230797;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230798;
    public static final int abc_text_cursor_material = 2131230799;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230800;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230801;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230802;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230803;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230804;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230805;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230806;
    public static final int abc_textfield_default_mtrl_alpha = 2131230807;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230808;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230809;
    public static final int abc_textfield_search_material = 2131230810;
    /**
     * Last value of the abc_ run. The next field skips 2131230812 and 2131230813, which no field
     * in this class holds.
     */
    public static final int abc_vector_test = 2131230811;
    /**
     * The btn_ run covers 8 fields, 2131230814 through 2131230821. In name order each _mtrl field
     * is directly followed by its _animation field, for example 2131230814 and then 2131230815.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230814;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230815;
    public static final int btn_checkbox_unchecked_mtrl = 2131230816;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230817;
    public static final int btn_radio_off_mtrl = 2131230818;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230819;
    public static final int btn_radio_on_mtrl = 2131230820;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230821;
    /**
     * The notification run holds 12 fields, 2131230922 through 2131230933, which starts 101 above
     * the btn_ run's last value of 2131230821.
     */
    public static final int notification_action_background = 2131230922;
    public static final int notification_bg = 2131230923;
    public static final int notification_bg_low = 2131230924;
    public static final int notification_bg_low_normal = 2131230925;
    public static final int notification_bg_low_pressed = 2131230926;
    public static final int notification_bg_normal = 2131230927;
    public static final int notification_bg_normal_pressed = 2131230928;
    public static final int notification_icon_background = 2131230929;
    public static final int notification_template_icon_bg = 2131230930;
    public static final int notification_template_icon_low_bg = 2131230931;
    public static final int notification_tile_bg = 2131230932;
    public static final int notify_panel_notification_icon_bg = 2131230933;
    /**
     * The last run has two fields, 2131230941 and 2131230942, which starts 8 above the
     * notification run's end at 2131230933.
     */
    public static final int tooltip_frame_dark = 2131230941;
    public static final int tooltip_frame_light = 2131230942;
}
