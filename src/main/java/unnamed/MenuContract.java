package unnamed;

/**
 * Items are initialized with data and an int menu type.
 */
public interface MenuContract {
    interface MenuItemContract {
        MenuItemData getItemData();

        void initialize(MenuItemData itemData, int menuType);

        boolean isVisible();
    }

    void bindMenu(MenuData menu);
}
