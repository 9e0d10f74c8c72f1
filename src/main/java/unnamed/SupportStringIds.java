/*
 * Holds a fixed set of int constants named for user-visible strings; nothing in this class
 * computes or changes them after class initialization.
 */
package unnamed;

public final class SupportStringIds {
  /**
   * Fields given a literal at their declaration are compile-time constants, so the compiler copies
   * the number into every class that uses them, and changing one means recompiling those users.
   */
  public static final int abc_action_bar_home_description = 2131755009;
  /**
   * Fields declared without a value are assigned exactly once in the static block below; they are
   * not compile-time constants, so code that uses them reads the field at run time.
   */
  public static final int abc_action_bar_up_description;
  public static final int abc_action_menu_overflow_description = 2131755011;
  public static final int abc_action_mode_done = 2131755012;
  public static final int abc_activitychooserview_choose_application = 2131755014;
  public static final int abc_capital_off = 2131755015;
  public static final int abc_capital_on = 2131755016;
  public static final int abc_menu_alt_shortcut_label;
  public static final int abc_menu_ctrl_shortcut_label;
  public static final int abc_menu_delete_shortcut_label;
  public static final int abc_menu_enter_shortcut_label;
  public static final int abc_menu_function_shortcut_label;
  public static final int abc_menu_meta_shortcut_label;
  public static final int abc_menu_shift_shortcut_label;
  public static final int abc_menu_space_shortcut_label;
  public static final int abc_menu_sym_shortcut_label;
  public static final int abc_prepend_shortcut_label;
  public static final int abc_search_hint = 2131755027;
  public static final int abc_searchview_description_clear = 2131755028;
  public static final int abc_searchview_description_query = 2131755029;
  public static final int abc_searchview_description_search;
  public static final int abc_searchview_description_submit = 2131755031;
  public static final int abc_searchview_description_voice = 2131755032;
  public static final int abc_shareactionprovider_share_with = 2131755033;
  public static final int abc_shareactionprovider_share_with_application = 2131755034;
  public static final int abc_toolbar_collapse_description = 2131755035;
  /**
   * Declaration order has no effect on the values; this field sits apart from the other
   * abc_activity names without changing anything.
   */
  public static final int abc_activity_chooser_view_see_all = 2131755013;
  public static final int search_menu_title = 2131755355;
  public static final int status_bar_notification_info_overflow = 2131755370;

  static {
    // Runs once when the class is initialized, so every blank final field here has its value
    // before other code can read it.
    abc_action_bar_up_description = 2131755010;
    abc_menu_alt_shortcut_label = 2131755017;
    abc_menu_ctrl_shortcut_label = 2131755018;
    abc_menu_delete_shortcut_label = 2131755019;
    abc_menu_enter_shortcut_label = 2131755020;
    abc_menu_function_shortcut_label = 2131755021;
    abc_menu_meta_shortcut_label = 2131755022;
    abc_menu_shift_shortcut_label = 2131755023;
    abc_menu_space_shortcut_label = 2131755024;
    abc_menu_sym_shortcut_label = 2131755025;
    abc_prepend_shortcut_label = 2131755026;
    abc_searchview_description_search = 2131755030;
  }
}
