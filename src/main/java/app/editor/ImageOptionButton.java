/*
 * Provides a toggle-button editor for an image option, and setValue accepts an IconPair, an Image
 * or a URL and stores each as an IconPair in currentImage. The button shows that image scaled,
 * plus the URL text. Pressing the button opens an ImagePopupMenu listing the loader's images, or
 * goes straight to browsing when the list is empty and allowBrowse is true; the menu calls pick,
 * which sets the value and releases the button. Each change first passes fireVetoableChange, where
 * a veto restores the button, and is then announced with firePropertyChange. Both are skipped
 * while notifying is false, which initialize uses to set the first value without events.
 */
package app.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * ImageOptionButton manages selection and rendering of images
 * referenced by URL or drawn from an image list.
 */
class ImageOptionButton
		extends BaseEditor
		implements ImagePopupMenu.ImagePickListener {
	private JToggleButton button;
	private IconPair currentImage;
	private Color defaultBackground;
	private boolean selected;
	/**
	 * False only while initialize stores the first value; afterwards every value change fires
	 * events.
	 */
	private boolean notifying;
	private Messages messages;
	private String noImageText;
	private static final int buttonWidth = 32;
	private static final int buttonHeight = 32;
	private int iconPadding = 4;

	/**
	 * Create a new image URL option editor.
	 *
	 * @param optionLoader an ImageLoader containing available options
	 *                     and settings. May not be null.
	 */
	public ImageOptionButton(ImageLoader optionLoader, Messages messages) {
		super(optionLoader);
		initialize(optionLoader, messages);
	}

	/**
	 * Initialize this object using contents of the image loader.
	 */
	private void initialize(ImageLoader loader, Messages messages) {
		this.messages = messages;
		if (this.messages == null) {
			this.noImageText = "No Image";
		} else {
			this.noImageText = messages.getString("IMAGE_OPTION_ITEM.NO_IMAGE");
		}

		Object value = loader.getValue();
		Image icon = null;
		String iconText = null;
		// An undefined loader value is treated like null: no image is loaded and the no-image text
		// is shown.
		if (value != null && !loader.isValueUndefined()) {
			if (value instanceof IconPair) {
				icon = ((IconPair) value).getIcon();
				URL url = ((IconPair) value).getUrl();
				iconText = url == null ? null : url.toString();
			} else if (value instanceof Image) {
				icon = (Image) value;
			} else if (value instanceof URL) {
				// If the URL can't be read the button starts with neither icon nor text, and
				// setValue below reads the URL again.
				try {
					icon = ImageIO.read((URL) value);
					iconText = value.toString();
				} catch (IOException ioe) {
					// ignore
				}
			}
		}
		if (icon != null) {
			button = new JToggleButton(scaleIcon(icon));
			if (iconText != null) {
				button.setText(iconText);
			}
		} else {
			button = new JToggleButton();
		}
		if (value == null || loader.isValueUndefined()) {
			button.setText(noImageText);
		}
		// Width 36 and height 32; the margin is 4 pixels top and bottom and 12 at each side.
		button.setMinimumSize(new Dimension(buttonWidth + 4, buttonHeight));
		button.setPreferredSize(new Dimension(buttonWidth + 4, buttonHeight));
		button.setHorizontalAlignment(SwingConstants.LEADING);
		button.setMargin(new Insets(iconPadding, 3 * iconPadding, iconPadding, 3 * iconPadding));
		defaultBackground = button.getBackground();
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPopup(loader);
			}
		});

		notifying = false;
		// With notifying false the first value is stored without vetoable or property change
		// events.
		setValue(value);
		notifying = true;

		// selected is reset first so setSelected takes its change branch, and fires, when the
		// default is true.
		selected = false;
		setSelected(Settings.isDefaultSelected());
		setEnabled(Settings.isDefaultEnabled());
	}

	/**
	 * Scale given icon to buttonSize. Scaling is done to preserve aspect ratio.
	 */
	private ImageIcon scaleIcon(Image icon) {
		double aspect = (double) icon.getWidth(null) / (double) icon.getHeight(null);
		// assume height limiting...
		int h = buttonHeight - 2 * iconPadding;
		// Height is the button height less padding on both sides, 32 - 8 = 24, and width follows
		// the aspect ratio; a 100x50 image becomes 48x24.
		int w = (int) (h * aspect);
		Image i = icon.getScaledInstance(w, h, Image.SCALE_FAST);
		return new ImageIcon(i);
	}

	/**
	 * Show a popup menu with the available options, or browse for an
	 * image if there are none and browsing is allowed.
	 */
	private void showPopup(ImageLoader loader) {
		int choices = loader.getOptions().getImages().size();
		ImagePopupMenu menu = new ImagePopupMenu(loader, button,
				new Rectangle(button.getWidth(), button.getHeight()), messages);
		menu.addListener(this);
		// With images to offer, the menu opens just below the button at the button's width.
		if (choices > 0) {
			JPopupMenu control = menu.getMenu();
			control.setSize(button.getWidth(), control.getHeight());
			control.show(button, 0, button.getHeight());
		} else if (((Boolean) loader.getProperty("ImageOptionItem.allowBrowse")).booleanValue()) {
			menu.browse((JPopupMenu) null);
		}
	}

	public Object getValue() {
		return currentImage;
	}

	/**
	 * Values of any other type are ignored and leave the current image as it was.
	 */
	public void setValue(Object value) {
		if (value == null) {
			clearImage();
		} else if (value instanceof IconPair) {
			applyImage((IconPair) value);
		} else if (value instanceof URL) {
			try {
				BufferedImage image = ImageIO.read((URL) value);
				IconPair pair = new IconPair(image, (URL) value);
				applyImage(pair);
			} catch (IOException ioe) {
				// ignore and do nothing
			}
		} else if (value instanceof Image) {
			applyImage(new IconPair((Image) value, null));
		}
	}

	public boolean isEnabled() {
		return button.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		boolean wasEnabled = button.isEnabled();
		if (wasEnabled != enabled) {
			button.setEnabled(enabled);
			fireEnabledChanged(wasEnabled, enabled);
		}
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Selecting clears the button's text and icon and paints DEFAULT_COLOR; deselecting restores
	 * only the background, so the image shows again at the next applyImage or clearImage.
	 */
	public void setSelected(boolean newValue) {
		if (selected != newValue) {
			boolean oldValue = selected;
			selected = newValue;
			if (newValue) {
				button.setText("");
				button.setIcon(null);
				button.setBackground(OptionItem.DEFAULT_COLOR);
			} else {
				button.setBackground(defaultBackground);
			}
			fireSelectedChanged(oldValue, newValue);
		}
	}

	public JComponent getComponent() {
		return button;
	}

	void applyImage(IconPair newImage) {
		IconPair oldImage = currentImage;
		String oldText = button.getText();
		// Nothing changes when OptionUtils finds the new pair no different from the current one.
		if (OptionUtils.isDifferent(oldImage, newImage)) {
			if (notifying) {
				try {
					// A veto leaves currentImage as it was and puts the old scaled icon and text
					// back on the button.
					fireVetoableChange(VALUE_KEY, oldImage, newImage);
				} catch (PropertyVetoException pve) {
					// restore
					button.setIcon(oldImage == null || oldImage.getIcon() == null ? null : scaleIcon(oldImage.getIcon()));
					button.setText(oldText);
					return;
				}
			}
			// An empty pair is still stored as the value but is shown like no image.
			if (newImage.isEmpty()) {
				currentImage = newImage;
				button.setIcon(null);
				button.setText(noImageText);
			} else {
				currentImage = newImage;
				Image icon = newImage.getIcon();
				button.setIcon(icon == null ? null : scaleIcon(icon));
				URL source = newImage.getUrl();
				if (source != null) {
					button.setText(source.toString());
				} else {
					button.setText("");
				}
			}
			if (notifying) {
				firePropertyChange(oldImage, newImage);
			}
		}
	}

	void clearImage() {
		IconPair oldImage = currentImage;
		String oldText = button.getText();
		// Same veto handling as applyImage; on success currentImage becomes null rather than an
		// empty pair.
		if (OptionUtils.isDifferent(oldImage, null)) {
			if (notifying) {
				try {
					fireVetoableChange(VALUE_KEY, oldImage, null);
				} catch (PropertyVetoException pve) {
					// restore
					button.setIcon(oldImage == null || oldImage.getIcon() == null ? null : scaleIcon(oldImage.getIcon()));
					button.setText(oldText);
					return;
				}
			}
			// After a clear, getValue returns null.
			currentImage = null;
			button.setIcon(null);
			button.setText(noImageText);
			if (notifying) {
				firePropertyChange(oldImage, null);
			}
		}
	}

	/**
	 * Reached through pick from the popup: stores the value, drops the selected state, hides the
	 * menu and releases the toggle button.
	 */
	void selectItem(JPopupMenu pum, Object item) {
		setValue(item);
		setSelected(false);
		pum.setVisible(false);
		button.setSelected(false);
	}

	public void pick(JPopupMenu menu, Object item) {
		selectItem(menu, item);
	}

	public void resetSelection() {
		button.setSelected(false);
	}
}
