package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The store screen over the game's menu background. Before a launch the settings are saved and the
 * frame loop ends, as destroyApp ends it: MIDP calls no destroyApp after notifyDestroyed.
 */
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
        ((GameMIDlet) TextRenderer.midlet).destroyApp(true);
    }
}
