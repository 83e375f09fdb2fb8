package com.welrerex.lightshot.utils.showcase_target;

import android.graphics.Point;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

/**
 * Points a showcase at the toolbar's action item (menu item view) with the given id. The view is
 * looked up when the point is asked for, so the menu may be inflated after this target is made.
 * While the item is not laid out yet the toolbar itself is the target.
 */
public class ToolbarActionItemTarget implements Target {

    private final Toolbar toolbar;
    private final int menuItemId;

    public ToolbarActionItemTarget(Toolbar toolbar, int itemId) {
        this.toolbar = toolbar;
        this.menuItemId = itemId;
    }

    @Override
    public Point getPoint() {
        View itemView = toolbar.findViewById(menuItemId);
        return new ViewTarget(itemView != null ? itemView : toolbar).getPoint();
    }
}
