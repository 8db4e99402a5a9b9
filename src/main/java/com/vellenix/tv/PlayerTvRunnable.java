/*
 * Defers one of thirteen index-based steps on the TV player, such as focusing, selecting or
 * scrolling to a channel or category, or playing a channel. When run executes, the index and
 * player activity go to the static method the selector picks. Both constructors build the same
 * object and differ only in argument order.
 */
package com.vellenix.tv;

public final class PlayerTvRunnable implements Runnable {
    public final int selector;
    /**
     * Passed through unchanged. Whether it fits a list's bounds is left to the target method.
     */
    public final int index;
    public final PlayerActivityTv tv;

    public  PlayerTvRunnable(int index , PlayerActivityTv playerActivityTv, int selector) {
      this.selector = selector;
        this.index = index ;
        this.tv = playerActivityTv;
    }

    /**
     * Same fields as the other constructor, with the activity and index swapped in the argument
     * list.
     */
    public  PlayerTvRunnable(PlayerActivityTv playerActivityTv, int index, int selector) {
        this.selector = selector;
        this.tv = playerActivityTv;
        this.index = index;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.selector) {
            case 0:
                PlayerActivityTv.focusChannelAt(this.index, this.tv);
                break;
            case 1:
                PlayerActivityTv.selectChannelAt(this.index, this.tv);
                break;
            case 2:
                PlayerActivityTv.scrollChannelListTo(this.index, this.tv);
                break;
            case 3:
                PlayerActivityTv.focusCategoryAt(this.index, this.tv);
                break;
            case 4:
                PlayerActivityTv.selectCategoryAt(this.index, this.tv);
                break;
            case 5:
                PlayerActivityTv.scrollCategoryListTo(this.index, this.tv);
                break;
            case 6:
                PlayerActivityTv.focusEpisodeAt(this.index, this.tv);
                break;
            case 7:
                PlayerActivityTv.restoreFocusAt(this.index, this.tv);
                break;
            case 8:
                PlayerActivityTv.playChannelAt(this.index, this.tv);
                break;
            case 9:
                PlayerActivityTv.updateSelectionAt(this.index, this.tv);
                break;
            case 10:
                PlayerActivityTv.showChannelInfoAt(this.index, this.tv);
                break;
            case 11:
                PlayerActivityTv.highlightItemAt(this.index, this.tv);
                break;
            // Selectors 12 and above, and negatives, go to focusHeartAt on
            // PlayerActivityTv$setupLiveSideBrowser$8 rather than on PlayerActivityTv. A new step
            // needs its own case before default.
            default:
                PlayerActivityTv$setupLiveSideBrowser$8.focusHeartAt(this.index, this.tv);
                break;
        }
    }
}
