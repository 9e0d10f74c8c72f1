/*
 * Declares two contracts: one binds a MenuBuilder, and a nested one takes a MenuItemImpl with an
 * int menu type.
 */
package unnamed;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

public interface MenuContract {
    interface MenuItemContract {
        MenuItemImpl getItemData();

        void initialize(MenuItemImpl itemData, int menuType);

        boolean isVisible();
    }

    void bindMenu(MenuBuilder menu);
}
