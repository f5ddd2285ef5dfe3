/*
 * Builds a popup menu for choosing a color for a ColorOption and reports the result to registered
 * ColorPopupListener objects. The owner's show flags decide which sections appear. Every color
 * choice goes through notifySelected, which also records the color among the recent swatches.
 * Cancelling the dialog or dismissing the menu goes through notifyClosed, and the hideOnClose flag
 * keeps a selection from also being reported as a close.
 */
package app.editor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ColorPopup {
	/**
	 * Static, so every popup shares these swatch models, and a color recorded by one popup lands
	 * in the recent model seen by all of them.
	 */
	private static SwatchModel swatches = new SwatchList(40,
			createDefaultColors());
	private static SwatchModel recentSwatches = new SwatchList(8);

	private JPopupMenu popupMenu;
	private ColorOption owner;
	private String moreColorsText;
	private String noColorText;

	/**
	 * Reset to true each time the menu becomes visible; actions that report a selection clear it
	 * so the following popupMenuWillBecomeInvisible does not also call notifyClosed.
	 */
	private boolean hideOnClose = true;

	/**
	 * The labels are set before buildMenu because the actions take their names from them; with
	 * null messages both fall back to fixed English texts.
	 */
	public ColorPopup(final ColorOption owner, final JComponent component,
			final Messages messages) {
		this.owner = owner;
		if (messages == null) {
			this.moreColorsText = "More ...";
			this.noColorText = "No Color";
		} else {
			this.moreColorsText = messages
					.get("COLOR_OPTION_ITEM.MORE_COLORS");
			this.noColorText = messages.get("COLOR_OPTION_ITEM.NO_COLOR");
		}
		buildMenu(component, messages);
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	private void buildMenu(final JComponent component, final Messages messages) {
		popupMenu = new JPopupMenu();
		ActionListener swatchListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The source is cast to SwatchMenuItem, so this listener belongs only on swatch
				// items; reading the color from the item's own model lets one listener serve both
				// swatch sections.
				SwatchMenuItem mi = (SwatchMenuItem) e.getSource();
				SwatchModel swatches = mi.getModel();
				hideOnClose = false;
				notifySelected(swatches.getSelectedItem());
			}
		};

		AbstractAction moreColorsAction = new AbstractAction(moreColorsText) {
			public void actionPerformed(ActionEvent e) {
				Color color;
				Object value = owner.getProperty("ColorOptionItem.showAlpha");
				String keys[] = new String[] { "ColorChooser.okText",
						"ColorChooser.cancelText", "ColorChooser.previewText",
						"ColorChooser.resetText",
						"ColorChooser.rgbBlueMnemonic",
						"ColorChooser.rgbBlueText",
						"ColorChooser.rgbGreenMnemonic",
						"ColorChooser.rgbGreenText",
						"ColorChooser.rgbNameText",
						"ColorChooser.rgbRedMnemonic",
						"ColorChooser.rgbRedText", "ColorChooser.sampleText",
						"ColorChooser.swatchesNameText",
						"ColorChooser.swatchesRecentText" };
				// A ColorPreviewModel's frozen state is saved, forced to true while the chooser
				// keys are read, and restored afterwards.
				boolean frozen = false;
				if (messages != null && messages instanceof ColorPreviewModel) {
					frozen = ((ColorPreviewModel) messages).isFrozen();
					((ColorPreviewModel) messages).setFrozen(true);
				}
				if (messages != null) {
					for (int i = 0; i < keys.length; i++) {
						String key = keys[i];
						// UIManager.put is global, so these labels apply to every color chooser
						// created afterwards, not only this one.
						UIManager.put(key, messages.get(key));
					}
				}
				if (messages != null && messages instanceof ColorPreviewModel) {
					((ColorPreviewModel) messages).setFrozen(frozen);
				}
				// Only a Boolean true under ColorOptionItem.showAlpha selects ColorPickerDialog;
				// any other value falls back to JColorChooser, both starting from the owner's
				// value cast to Color.
				if (value instanceof Boolean && ((Boolean) value).booleanValue()) {
					color = ColorPickerDialog.showDialog(component, "",
							(Color) owner.getValue());
				} else {
					color = JColorChooser.showDialog(component, "",
							(Color) owner.getValue());
				}
				// A null result means the dialog closed without a choice, so it is reported as a
				// close.
				if (color != null) {
					hideOnClose = false;
					notifySelected(color);
				} else {
					hideOnClose = true;
					notifyClosed();
				}
			}
		};

		AbstractAction noColor = new AbstractAction(noColorText) {
			public void actionPerformed(ActionEvent e) {
				hideOnClose = false;
				notifySelected(null);
			}
		};

		SwatchMenuItem swatchMenu = new SwatchMenuItem(swatches, 8);
		swatchMenu.addActionListener(swatchListener);
		SwatchMenuItem recentSwatchMenu = new SwatchMenuItem(recentSwatches, 8);
		recentSwatchMenu.addActionListener(swatchListener);

		// Sections appear in the fixed order no color, swatches, recent swatches, more colors.
		if (owner.showNoColor()) {
			popupMenu.add(noColor);
			popupMenu.addSeparator();
		}

		if (owner.showSwatches()) {
			popupMenu.add(swatchMenu);
			popupMenu.addSeparator();
		}

		if (owner.showRecentSwatches()) {
			popupMenu.add(recentSwatchMenu);
			popupMenu.addSeparator();
		}

		if (owner.showMoreColors()) {
			popupMenu.add(moreColorsAction);
		}

		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {
				hideOnClose = true;
				notifyClosed();
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (hideOnClose) {
					notifyClosed();
				}
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				hideOnClose = true;
			}
		});
	}

	public void notifySelected(Object value) {
		// Only non-null values are recorded, and a non-null value must be a Color or the cast
		// fails before any listener is told.
		if (value != null) {
			recentSwatches.addColor((Color) value);
		}
		for (Iterator i = listeners.iterator(); i.hasNext(); ((ColorPopupListener) i
				.next()).onSelected(popupMenu, value))
			;
	}

	public void notifyClosed() {
		for (Iterator i = listeners.iterator(); i.hasNext(); ((ColorPopupListener) i
				.next()).onClosed())
			;
	}

	public void addListener(ColorPopupListener colorpopuplistener) {
		listeners.add(colorpopuplistener);
	}

	/**
	 * Although it is declared after the methods, this field is initialized before the constructor
	 * body runs, so buildMenu and the notify methods see a non-null list.
	 */
	private Collection listeners = new ArrayList();

	static Collection createDefaultColors() {
		Collection colors = new ArrayList();
		colors.add(Color.black);
		colors.add(new Color(0x993300));
		colors.add(new Color(0x333300));
		colors.add(new Color(0x003300));
		colors.add(new Color(0x003366));
		colors.add(new Color(0x000080));
		colors.add(new Color(0x333399));
		colors.add(new Color(0x333333));
		colors.add(new Color(0x800000));
		colors.add(new Color(0xff6600));
		colors.add(new Color(0x808000));
		colors.add(new Color(0x008000));
		colors.add(new Color(0x008080));
		colors.add(Color.blue);
		colors.add(new Color(0x666699));
		colors.add(new Color(0x808080));
		colors.add(Color.red);
		colors.add(new Color(0xff9900));
		colors.add(new Color(0x99cc00));
		colors.add(new Color(0x339966));
		colors.add(new Color(0x33cccc));
		colors.add(new Color(0x3366ff));
		colors.add(new Color(0x800080));
		colors.add(new Color(0x999999));
		colors.add(new Color(0xff00ff));
		colors.add(new Color(0xffcc00));
		colors.add(new Color(0xffff00));
		colors.add(Color.green);
		colors.add(new Color(0x00ffff));
		colors.add(new Color(0x00ccff));
		colors.add(new Color(0x993366));
		colors.add(new Color(0xc0c0c0));
		colors.add(new Color(0xff99cc));
		colors.add(new Color(0xffcc99));
		colors.add(new Color(0xffff99));
		colors.add(new Color(0xccffcc));
		colors.add(new Color(0xccffff));
		colors.add(new Color(0x99ccff));
		colors.add(new Color(0xcc99ff));
		colors.add(Color.white);
		return colors;
	}

	interface ColorPopupListener {
		void onClosed();

		void onSelected(JPopupMenu popupmenu, Object obj);
	}

}
