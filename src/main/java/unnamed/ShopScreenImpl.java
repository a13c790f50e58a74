package unnamed;

import javax.microedition.lcdui.Graphics;

/** The store screen over the game's menu background; the settings are saved before a launch. */
final class ShopScreenImpl extends PurchaseScreen {
    protected void clearBackground(Graphics g) {
        if (GameScreen.getBackgroundImage() == null) {
            GameScreen.blankScreen(g);
        } else {
            g.drawImage(GameScreen.getBackgroundImage(), 64, 58, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void onBeforeLaunch() {
        GameScreen.saveSettings();
    }
}
