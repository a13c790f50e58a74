package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract store screen: a subclass supplies clearBackground() and onBeforeLaunch(), and
 * loadData() must run before start() so that productNames and imageIds are filled when the
 * properties are read and the pictures loaded.
 */
public abstract class PurchaseScreen
{

	//////////////////////////////////////////////////////////////
	// Constants

	//Key bits kept in keyState. pressKey() swaps KEY_LEFTSOFT and KEY_RIGHTSOFT
	public static final int KEY_UP        = 0x20;
	public static final int KEY_DOWN      = 0x40;
	public static final int KEY_RIGHTSOFT = 2;
	public static final int KEY_LEFTSOFT  = 1;
	public static final int KEY_CENTER    = 4;
	public static final int KEY_ENTER     = 8;
	public static final int KEY_ESC       = 0x10;

	//States
	private static final int STATE_MAIN     = 0;
	private static final int STATE_LOADING  = 1;
	private static final int STATE_RETRY    = 2;

	//Indexes in images
	private static final int IMAGE_SOFTKEYTEXT      = 0;
	private static final int IMAGE_PANEL_GREEN      = 1;
	private static final int IMAGE_PANEL_GREEN_OUT  = 2;
	private static final int IMAGE_SOFTKEYS         = 3;
	private static final int IMAGE_BANNERTEXT       = 4;

	//Indexes in imageSet
	private static final int IMAGE_TXT_BUY_ITEM     = 0;
	private static final int IMAGE_CART1            = 1;
	private static final int IMAGE_BTN_CHECKOUT     = 2;
	private static final int IMAGE_CART2            = 3;
	private static final int IMAGE_TXT_CATEGORIES   = 4;
	private static final int IMAGE_BACK_BTN         = 5;
	private static final int IMAGE_BACK_BTN_FOCUSED = 6;
	private static final int IMAGE_LAUNCH_RIGHTSOFT = 7;
	private static final int IMAGE_LAUNCH_LEFTSOFT  = 8;
	private static final int IMAGE_BANNER           = 9;
	private static final int IMAGE_BUYBUTTON        = 10;

	//Colors
	private static final int COLOR_PANEL       = 0x004D8F;
	private static final int COLOR_PANEL_LIGHT = 0x6F9DC7;

	//Midlet parameters
	private static final String APPPARAM_IMPL_MODE = "MG_Impl";
	private static final String APPPARAM_PRODUCT_LIST = "MG_PRODUCTS";

	//Implement mode values
	private static final String APPPARAM_IMPL_STATIC = "static";
	private static final String APPPARAM_IMPL_WAPSTATIC = "wapstatic";
	public static final int IMPL_JAVASTATIC = 1;
	public static final int IMPL_JAVADYNAMIC = 2;
	public static final int IMPL_WAPSTATIC = 3;

	//Frames of the arrow animation
	private static final int ARROW_FRAMES = 6;

	//////////////////////////////////////////////////////////////
	// Fields

	//Pending key presses
	private byte keyState = 0; //OR'ed KEY_... constants

	private boolean showSoftKeys = true;
	private Picture leftSoftKey = null; //Text on the left soft key
	private Picture rightSoftKey = null; //Text on the right soft key

	private MIDlet midlet = null;

	//Loaded images
	public Object[] images = null;

	public boolean running = true; //Set it to false to quit the application
	private int selectedIndex = 0;
	private int currentProductId = 0;
	private String currentUri = null;
	private int mode = 0; //Mode: 0 = buy, 1 = categories, 2 = neither one
	private boolean showBuyButton = true;
	private boolean showCatButton = true;

	//Products
	private String[] productNames = null; //byte length + string
	private short[] productIcons = null; //Icon images
	private short[] buyIcons = null; //Icon images
	private short[] catIcons = null; //Icon images

	/**
	 * One entry per listed product in property order. A value of -1 marks the LOG item. During
	 * parsing, -2 marks a slot whose name is not in productNames.
	 */
	public int[] productIndexes = null; //Indexes in productNames of the listed products, -1 for the LOG item
	private String[] buyUris = null;
	private String[] catUris = null;

	public int implMode = 0; //0-off 1-static 2-dynamic 3-wap static

	//---------------------------------------------------------------------------
	private int state = STATE_MAIN;
	private boolean showBanner = false;

	private short[] buyTextLines = null;
	private short[] catTextLines = null;
	private short[] catLabelLines = null;
	private short[] productLabelLines = null;

	private Picture catLabel = null;
	private Picture productLabel = null;
	private Picture catButton = null;

	private int bannerHeight = 0;
	private int panelWidth = 0;
	private int frame = ARROW_FRAMES;

	private int productLabelY = 0;
	private int arrowY = 0;
	private int catLabelY = 0;
	private int buyButtonY = 0;
	private int catButtonY = 0;
	private int labelHeight = 0;
	//---------------------------------------------------------------------------

	//Resource ids of the icons and texts, read by loadData()
	private short[] imageIds = new short[11];

	private Picture[] imageSet = new Picture[imageIds.length];

	//Implementation
	public final void start()
	{
		// The property list is parsed only while productIndexes is still null, so later calls to
		// start() reuse the lists already built.
		if(productIndexes == null)
		{
			readAppProperties();
		}

		// imageIds must already be filled by loadData(), because each entry here is loaded by that
		// resource id.
		for(int i = 0; i < imageSet.length; i++)
		{
			imageSet[i] = TextRenderer.getText(imageIds[i], null);
		}

		selectedIndex = 0;

		running = true;

		state = STATE_MAIN;

		// The layout fields and the soft keys are set by selectProduct(). paint() depends on them,
		// so this call must stay before any drawing.
		selectProduct(0);

		TextRenderer.setFont(images[IMAGE_SOFTKEYTEXT]);
		buyTextLines = TextRenderer.wrap(imageSet[IMAGE_TXT_BUY_ITEM], null, 100 + 18, (short)124);
		catTextLines = TextRenderer.wrap(imageSet[IMAGE_TXT_CATEGORIES], null, 100 + 18, (short)124);
	}

	/** Handles the pending key presses for the current state. */
	public final void handleInput()
	{
		switch(state)
		{
			case STATE_MAIN:
			{
				// Only the first matching branch runs, and keyState is cleared at the end, so when
				// several keys are pending only the highest one in this chain acts.
				if(((keyState & KEY_UP) != 0) && (productIndexes.length > 0)) //Previous product
				{
					selectedIndex--;
					if(selectedIndex < 0)
					{
						// Going up from the first product wraps to the last one. Going down wraps
						// back to 0 through the modulo.
						selectedIndex = productIndexes.length - 1;
					}

					currentProductId = productIndexes[selectedIndex];

					selectProduct(selectedIndex);
				}
				else if(((keyState & KEY_DOWN) != 0) && (productIndexes.length > 0)) //Next product
				{
					selectedIndex++;
					selectedIndex = selectedIndex % productIndexes.length;

					currentProductId = productIndexes[selectedIndex];

					selectProduct(selectedIndex);
				}
				else if((((keyState & KEY_ENTER) != 0) || ((keyState & KEY_ESC) != 0)) && (productIndexes.length > 0) && showBuyButton && showCatButton)
				{
					if(mode == 1)
					{
						mode = 0;
					}
					else
					{
						mode = 1;
					}
				}
				else if((keyState & KEY_RIGHTSOFT) != 0)
				{
					running = false;
				}
				else if(((keyState & KEY_LEFTSOFT) != 0) || ((keyState & KEY_CENTER) != 0))
				{
					if(mode == 0) //Buy
					{
						currentUri = buyUris[selectedIndex];
						leftSoftKey = imageSet[IMAGE_LAUNCH_LEFTSOFT];
						rightSoftKey = imageSet[IMAGE_LAUNCH_RIGHTSOFT];
						state = STATE_LOADING;
					}
					else if(mode == 1) //Categories
					{
						// The static Java mode, and the static WAP mode with an empty category
						// URI, have no page to open. They go to the message state instead of
						// loading.
						if((implMode == IMPL_JAVASTATIC) || ((implMode == IMPL_WAPSTATIC) && ((catUris[selectedIndex] == null) || (catUris[selectedIndex].compareTo("") == 0))))
						{
							//No catalogue page to open, only show the message
							leftSoftKey = imageSet[IMAGE_BACK_BTN_FOCUSED];
							rightSoftKey = null;
							state = STATE_RETRY;
						}
						else
						{
							leftSoftKey = imageSet[IMAGE_LAUNCH_LEFTSOFT];
							rightSoftKey = imageSet[IMAGE_LAUNCH_RIGHTSOFT];
							currentUri = catUris[selectedIndex];
							state = STATE_LOADING;
						}
					}
				}

				break;
			}
			case STATE_LOADING:
			{
				if((keyState & KEY_RIGHTSOFT) != 0)
				{
					leftSoftKey = imageSet[IMAGE_BACK_BTN_FOCUSED];
					rightSoftKey = imageSet[IMAGE_BACK_BTN];
					state = STATE_MAIN;
				}
				else if((keyState & KEY_LEFTSOFT) != 0)
				{
					onBeforeLaunch(); //In case the user wants to do something before the launch, he/she can do it here

					try
					{
						// If platformRequest throws, the exception is dropped and the state stays
						// STATE_LOADING, so the user can press again or go back.
						midlet.platformRequest(currentUri);
						midlet.notifyDestroyed();
					}
					catch(Exception e)
					{
					}
				}

				break;
			}
			case STATE_RETRY:
			{
				if((keyState & KEY_RIGHTSOFT) != 0)
				{
					leftSoftKey = imageSet[IMAGE_BACK_BTN_FOCUSED];
					rightSoftKey = imageSet[IMAGE_BACK_BTN];
					state = STATE_MAIN;
				}
				break;
			}
		}

		// Keys pressed between two calls are all handled, or dropped, in a single pass.
		keyState = 0; //Clear key state
	}

	/** Handles the drawing */
	public final void paint(Graphics graphics)
	{
		clearBackground(graphics);
		TextRenderer.setGraphics(graphics);

		switch(state)
		{
			case STATE_MAIN:
			{
				// The frame counter advances only while the main state is painted, so the arrow
				// animation is tied to the paint rate.
				if(--frame < 0)
				{
					frame = ARROW_FRAMES;
				}

				//Draw banner if requested
				if(showBanner)
				{
					graphics.setColor(COLOR_PANEL);
					TextRenderer.setFont(images[IMAGE_BANNERTEXT]);
					graphics.fillRect(0, 0, 128, bannerHeight);
					TextRenderer.drawText(imageSet[IMAGE_BANNER], 64, 1, Graphics.TOP | Graphics.HCENTER);
				}

				TextRenderer.setFont(images[IMAGE_SOFTKEYTEXT]);

				//Item label
				TextRenderer.drawWrapped(productLabel, productLabelLines, 1, productLabelLines[0], 64, productLabelY - (((productLabelLines[0] - 1) * TextRenderer.lineHeight()) >> 1), Graphics.TOP | Graphics.HCENTER);

				//Category label
				TextRenderer.drawWrapped(catLabel, catLabelLines, 1, catLabelLines[0], 64, catLabelY, Graphics.TOP | Graphics.HCENTER);

				//Draw the navigation arrows
				if(productIndexes.length > 1)
				{
					//"< |"
					int xl = 1 + (frame >> 1);
					graphics.setColor(COLOR_PANEL);
					for(int i = 0; i <= 8; i++)
					{
						graphics.drawLine(xl + i, arrowY - i, xl + i, arrowY + i);
					}
					graphics.setColor(COLOR_PANEL_LIGHT);
					graphics.drawLine(xl, arrowY, xl + 8, arrowY - 8);
					graphics.drawLine(xl, arrowY, xl + 8, arrowY + 8);
					graphics.drawLine(xl + 8, arrowY - 8, xl + 8, arrowY + 8);

					//"| >"
					xl = 127 - (frame >> 1);
					graphics.setColor(COLOR_PANEL);
					for(int i = 0; i <= 8; i++)
					{
						graphics.drawLine(xl - i, arrowY - i, xl - i, arrowY + i);
					}
					graphics.setColor(COLOR_PANEL_LIGHT);
					graphics.drawLine(xl, arrowY, xl - 8, arrowY - 8);
					graphics.drawLine(xl, arrowY, xl - 8, arrowY + 8);
					graphics.drawLine(xl - 8, arrowY - 8, xl - 8, arrowY + 8);
				}

				//Draw buy button
				if(showBuyButton)
				{
					drawPanel(graphics, buyButtonY, panelWidth, imageSet[IMAGE_BUYBUTTON], mode == 0);
				}

				//Draw categories button
				if(showCatButton)
				{
					drawPanel(graphics, catButtonY, panelWidth, catButton, mode == 1);
				}

				break;
			}
			case STATE_LOADING:
			{
				TextRenderer.setFont(images[IMAGE_SOFTKEYTEXT]);
				// The message is centred in the area above the soft key text. For example, with a
				// labelHeight of 12 it sits at y 52.
				TextRenderer.drawWrapped(imageSet[IMAGE_TXT_CATEGORIES], catTextLines, 1, catTextLines[0], 64, (116 - labelHeight) >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			case STATE_RETRY:
			{
				TextRenderer.setFont(images[IMAGE_SOFTKEYTEXT]);
				TextRenderer.drawWrapped(imageSet[IMAGE_TXT_BUY_ITEM], buyTextLines, 1, buyTextLines[0], 64, (116 - labelHeight) >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
		}

		if(showSoftKeys)
		{
			TextRenderer.setFont(images[IMAGE_SOFTKEYS]);
			if(leftSoftKey != null)
			{
				// The soft key captions sit on the bottom edge of the 116-pixel content area,
				// offset by the font baseline.
				TextRenderer.drawText(leftSoftKey, 2, 116 + TextRenderer.baseline() - 2, Graphics.BOTTOM | Graphics.LEFT);
			}
			if(rightSoftKey != null)
			{
				TextRenderer.drawText(rightSoftKey, 128-2, 116 + TextRenderer.baseline() - 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/** Adds a key press to the pending key state */
	public final void pressKey(int keyStatus)
	{
		//The two soft keys are swapped
		if(keyStatus == KEY_LEFTSOFT)
		{
			keyState |= KEY_RIGHTSOFT;
		}
		else if(keyStatus == KEY_RIGHTSOFT)
		{
			keyState |= KEY_LEFTSOFT;
		}
		else
		{
			keyState |= keyStatus;
		}
	}

	/** Loads the initial data from a byte buffer */
	public final void loadData(byte[] buffer)
	{
		// Byte 0 is skipped, and byte 1 holds the item count as a signed byte.
		int index = 1;

		//Read list of items
		int itemNum = buffer[index++];
		productNames = new String[itemNum];
		productIcons = new short[itemNum];
		buyIcons = new short[itemNum];
		catIcons = new short[itemNum];

		//Read products
		for (int i = 0; i < itemNum; i++)
		{
			// Each name is stored as a one-byte length followed by its bytes, decoded with the
			// platform default encoding.
			int len = buffer[index++];

			productNames[i] = new String(buffer, index, len);
			index += len;
		}

		// Three tables of shorts follow the names, each itemNum * 2 bytes long: product icons,
		// then buy icons at +2n, then category icons at +4n. For example, with 3 items the offsets
		// are 6 and 12.
		int buyOffset = itemNum << 1;
		int catOffset = itemNum << 2;
		//Read icons
		for(int i = 0; i < itemNum; i++)
		{
			productIcons[i] = Util.readShort(buffer, index);
			buyIcons[i] = Util.readShort(buffer, index + buyOffset);
			catIcons[i] = Util.readShort(buffer, index + catOffset);

			index += 2;
		}

		// The loop has already advanced index past the first table (2n). Adding 4n skips the other
		// two, so index lands on the imageIds table.
		index += catOffset;

		for(int i = 0; i < imageSet.length; i++)
		{
			imageIds[i] = Util.readShort(buffer, index);
			index += 2;
		}
	}

	///////////////////////////////////////////////////////
	// Protected methods

	/** Clears the screen area above the soft keys. */
	protected void clearBackground(Graphics graphics)
	{
		graphics.setClip(0, 0, 128, 116);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 128, 116);
	}

	/** Called right before the selected URI is opened and the midlet is destroyed */
	protected void onBeforeLaunch() {}

	///////////////////////////////////////////////////////
	// Private methods

	/** Reads application properties to find the implementation mode and the list of products */
	public final void readAppProperties()
	{
		//Get the midlet reference
		midlet = TextRenderer.midlet;

		//Find the implementation mode
		String value;
		// A missing property or "off" disables the store, which leaves productIndexes null.
		if(((value = midlet.getAppProperty(APPPARAM_IMPL_MODE)) == null) || value.equals("off"))
		{
			//Store is disabled
			implMode = 0;
			return;
		}
		else
		{
			if(value.toLowerCase().equals(APPPARAM_IMPL_STATIC)){ implMode = IMPL_JAVASTATIC; }
			else if(value.toLowerCase().equals(APPPARAM_IMPL_WAPSTATIC)){ implMode = IMPL_WAPSTATIC; }
			else
			{
				if(value.toLowerCase().equals("wap"))
				{
					implMode = IMPL_JAVADYNAMIC;
				}
				else if(value.toLowerCase().equals(APPPARAM_IMPL_WAPSTATIC))
				{
					implMode = IMPL_WAPSTATIC;
				}
				else
				{
					//Invalid property, store is disabled
					implMode = 0;
					return;
				}
			}
		}

		//Find the list of products
		if(((value = midlet.getAppProperty(APPPARAM_PRODUCT_LIST)) == null) || (value.length() == 0))
		{
			//No products, store is disabled
			implMode = 0;
			return;
		}

		// The first pass only counts the names that are LOG or appear in productNames, so that the
		// arrays can be sized exactly. It needs loadData() to have run first.
		int productCount = 0;
		int offset = -1;

		do
		{
			// The list is split on commas with no trimming, so a space next to a comma makes the
			// name fail to match.
			int old = offset;
			offset = value.indexOf(',', offset + 1);
			String product = null;
			if(offset == -1)
			{
				product = value.substring(old + 1);
			}
			else
			{
				product = value.substring(old + 1, offset);
			}


			if(!(product.equals("LOG")))
			{
				boolean valid = false;

				//Find the adequate productId's
				for(int i = 0; i < productNames.length; i++)
				{
					String name = productNames[i];
					if(name.equals(product))
					{
						valid = true;
						break;
					}
				}

				if(valid) //The item matches one in the product list recieved
				{
					//Add this product to the list
					productCount++;
				}
			}
			else
			{
				productCount++;
			}

		} while (offset != -1);

		//The product list is empty
		if(productCount == 0)
		{
			implMode = 0;
		}

		productIndexes = new int[productCount];
		buyUris = new String[productCount];
		catUris = new String[productCount];

		offset = -1;
		// The second pass walks the same string again. Unknown names take a slot temporarily and
		// are then overwritten, so the filled entries line up with the count from the first pass.
		for(int i = 0; i < productIndexes.length; i++)
		{
			int old = offset;
			offset = value.indexOf(',', offset + 1);
			String product = null;
			if(offset == -1)
			{
				product = value.substring(old + 1);
			}
			else
			{
				product = value.substring(old + 1, offset);
			}

			if(!(product.equals("LOG") ))
			{
				productIndexes[i] = -2;
				buyUris[i] = null;
				catUris[i] = null;

				//Find the adequate productId's
				for(int j = 0; j < productNames.length; j++)
				{
					String name = productNames[j];
					if(name.equals(product))
					{
						productIndexes[i] = j;

						//Load buy and categories URIs
						buyUris[i] = midlet.getAppProperty("MG_BUYURI_" + product);
						catUris[i] = midlet.getAppProperty("MG_CATURI_" + product);

						if(buyUris[i] != null)
						{
							buyUris[i] = buyUris[i].trim();
						}

						if(catUris[i] != null)
						{
							catUris[i] = catUris[i].trim();
						}

						break;
					}
				}

				//Unknown product, reuse this slot for the next one
				if(productIndexes[i] == -2)
				{
					// Decrementing i reuses this slot. The string offset still advances, so the
					// next name fills it.
					i--;
				}
			}
			else
			{
				productIndexes[i] = -1; // special id for a dummy item
				buyUris[i] = null;
				catUris[i] = midlet.getAppProperty("MG_CATURI_LOG");

				if(catUris[i] != null)
				{
					catUris[i] = catUris[i].trim();
				}
			}
		}
	}

	//---------------------------------------------------------------------------
	private void selectProduct(int index)
	{
		currentProductId = productIndexes[index];

		if(currentProductId == -1) //If there's dummy item
		{
			catLabel = imageSet[IMAGE_CART1];
			catButton = imageSet[IMAGE_BTN_CHECKOUT];
			productLabel = imageSet[IMAGE_CART2];
			showBuyButton = false;

			// For the LOG item only the category button can be shown. In dynamic mode it is hidden
			// when its URI is empty, which leaves nothing focused (mode 2).
			if((implMode == IMPL_JAVADYNAMIC) && ((catUris[index] == null) || catUris[index].compareTo("") == 0))
			{
				//Don't attempt to load the new catalog page, since its uri is null or "", so there is no need to show the button
				showCatButton = false;
				mode = 2;
			}
			else
			{
				showCatButton = true;
				mode = 1;
			}
		}
		else
		{
			catLabel = TextRenderer.getText(catIcons[currentProductId], null);
			catButton = TextRenderer.getText(buyIcons[currentProductId], null);
			productLabel = TextRenderer.getText(productIcons[currentProductId], null);

			switch(implMode)
			{
				case IMPL_JAVASTATIC:
				{
					//Only the categories button is shown
					showBuyButton = false;
					showCatButton = true;
					mode = 1;

					break;
				}
				case IMPL_JAVADYNAMIC:
				{
					showBuyButton = (buyUris[index] != null) && (buyUris[index].compareTo("") != 0);
					showCatButton = (catUris[index] != null) && (catUris[index].compareTo("") != 0);

					if(showBuyButton)
					{
						//Focus the buy button if it is available
						mode = 0;
					}
					else
					{
						if(showCatButton)
						{
							//Set focus to categories button if the buy button isn't available and categories button is
							mode = 1;
						}
						else
						{
							//Neither button is available
							mode = 2;
						}
					}

					break;
				}
				case IMPL_WAPSTATIC:
				{
					//The category button is always present
					showCatButton = true;

					if((buyUris[index] == null) || (buyUris[index].compareTo("") == 0))
					{
						showBuyButton = false;
						mode = 1;
					}
					else
					{
						//Set focus to the buy button
						showBuyButton = true;
						mode = 0;
					}

					break;
				}
			}
		}

		// The right soft key caption is shown only when a button has focus.
		if(mode != 2) //One of the buttons has the focus
		{
			rightSoftKey = imageSet[IMAGE_BACK_BTN];
		}
		else
		{
			rightSoftKey = null;
		}

		leftSoftKey = imageSet[IMAGE_BACK_BTN_FOCUSED];

		panelWidth = 100 + 2;
		labelHeight = 0;

		//Layouting after changing sizes of labels
		int startY = 116;

		//Check if softkeys are visible, then make space for them
		if(showSoftKeys)
		{
			TextRenderer.setFont(images[IMAGE_SOFTKEYS]);
			labelHeight = TextRenderer.lineHeight() - TextRenderer.baseline();
			startY -= labelHeight;
		}

		startY -= 2;

		//Calculate button position for categories button
		if(showCatButton)
		{
			startY -= 5;

			//Set image, so we're getting correct line height
			if(mode == 1) //If it's selected
			{
				TextRenderer.setFont(images[IMAGE_PANEL_GREEN_OUT]);
			}
			else
			{
				TextRenderer.setFont(images[IMAGE_PANEL_GREEN]);
			}

			//Calculate where's top left corner of the button gonna be
			startY -= (TextRenderer.lineHeight() - TextRenderer.baseline());

			catButtonY = startY;

			//Update panel width if needed
			int pw;
			// The panel width grows to fit the widest caption, plus 6 pixels of padding on each
			// side and the line height. It never goes below 102.
			if((pw = TextRenderer.textWidth(catButton) + 6 + TextRenderer.lineHeight() - TextRenderer.baseline() + 6) > panelWidth)
			{
				panelWidth = pw;
			}
		}

		//Calculate button position for buy button
		if(showBuyButton)
		{
			startY -= 5;

			if(mode == 0) //If it's selected
			{
				TextRenderer.setFont(images[IMAGE_PANEL_GREEN_OUT]);
			}
			else
			{
				TextRenderer.setFont(images[IMAGE_PANEL_GREEN]);
			}

			//Calculate where's top left corner of the button gonna be
			startY -= (TextRenderer.lineHeight() - TextRenderer.baseline());

			buyButtonY = startY;

			//Update panel width if needed
			int pw;
			if((pw = TextRenderer.textWidth(imageSet[IMAGE_BUYBUTTON]) + 6 + TextRenderer.lineHeight() - TextRenderer.baseline() + 6) > panelWidth)
			{
				panelWidth = pw;
			}
		}

		// When both buttons are shown, the buy button gets an extra 2-pixel gap above the category
		// button.
		if(showCatButton && showBuyButton)
		{
			startY -= 2;
			buyButtonY = startY;
		}

		startY -= 2;

		TextRenderer.setFont(images[IMAGE_SOFTKEYTEXT]);

		//Lay out the category and product label texts
		catLabelLines = TextRenderer.wrap(catLabel, null, 100 + 26, (short)124);
		productLabelLines = TextRenderer.wrap(productLabel, null, 96, (short)124);

		// catLabelY sits above the category text lines, and productLabelY sits one more line above that.
		catLabelY = startY - (catLabelLines[0] * TextRenderer.lineHeight());
		productLabelY = catLabelY - TextRenderer.lineHeight();
		arrowY = productLabelY + ((TextRenderer.lineHeight() - TextRenderer.baseline()) >> 1);

		//-1 count as page padding vertically
		startY = productLabelY - 1;

		//Determine whether to show banner
		TextRenderer.setFont(images[IMAGE_BANNERTEXT]);
		// The banner height is the text height plus one pixel of padding above and below. The
		// banner is shown only if it fits in the space left above the labels.
		bannerHeight = TextRenderer.lineHeight() - TextRenderer.baseline() + 1 + 1;

		if(startY >= bannerHeight)
		{
			showBanner = true;
			startY -= bannerHeight;
		}
		else
		{
			showBanner = false;
		}

		//Spread the remaining free space
		if(startY > 0)
		{
			// The free space is split into gaps. For example, with 20 pixels left, the labels move
			// up 14, the category text moves up 9 and the buttons move up 4.
			int spaceLabels = (startY * 3) / 10;
			int spaceCats = startY >> 2;
			int spaceBtns = startY >> 2;

			productLabelY = productLabelY - (startY - spaceLabels);
			arrowY = arrowY - (startY - spaceLabels);

			catLabelY = catLabelY - (startY - spaceLabels - spaceCats);
			buyButtonY = buyButtonY - (startY - spaceLabels - spaceCats - spaceBtns);
			catButtonY = catButtonY - (startY - spaceLabels - spaceCats - spaceBtns);
		}
	}
	//---------------------------------------------------------------------------

	//---------------------------------------------------------------------------
	/** Draws a panel */
	private void drawPanel(Graphics graphics, int top, int width, Picture picture, boolean isSelected)
	{
		boolean sameImage = false;

		if(isSelected) //If it's selected
		{
			TextRenderer.setFont(images[IMAGE_PANEL_GREEN_OUT]);
			// When the selected and normal panel images are the same object, a white triangle is
			// drawn to mark the selection instead.
			if(images[IMAGE_PANEL_GREEN_OUT] == images[IMAGE_PANEL_GREEN])
			{
				sameImage = true;
			}
		}
		else
		{
			TextRenderer.setFont(images[IMAGE_PANEL_GREEN]);
		}

		// The panel is the text height plus 3, plus a 2-pixel frame. It is centred on the
		// 128-pixel width, so a width of 102 gives x 13.
		int smallHeight = TextRenderer.lineHeight() - TextRenderer.baseline();
		int fullHeight = smallHeight + 3 + 2;

		//Draw the panel
		int x = (128 - width) >> 1;

		graphics.setColor(0x000000);
		graphics.fillRect(x, top, width, fullHeight);
		graphics.setColor(COLOR_PANEL);
		graphics.fillRect(x, top, width - 1, fullHeight - 1);
		graphics.setColor(COLOR_PANEL_LIGHT);
		graphics.drawLine(x + 1, top + 1, x + width - 2, top + 1);
		graphics.drawLine(x + 1, top + 1, x + 1, top + fullHeight - 3);

		//Selected, but the selected image looks the same as the normal one
		if(sameImage)
		{
			//Draw indicator
			graphics.setColor(0xffffff);
			int cx = x + (smallHeight >> 1) + 3;
			int cy = top + (fullHeight >> 1);
			int ih = (smallHeight >> 1) - 1;
			for(int i = 0; i <= ih; i++)
			{
				graphics.drawLine(cx - i, cy - i, cx - i, cy + i);
			}
		}

		//Draw the caption
		TextRenderer.drawText(picture, 128 >> 1, top + 2, Graphics.TOP | Graphics.HCENTER);
	}

	//---------------------------------------------------------------------------
}
