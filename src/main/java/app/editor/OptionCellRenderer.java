/*
 * Renders option values in lists and tables. Each value's text is replaced by a translation looked
 * up under the item's qualified name plus .VALUE., and the cell is dimmed when the current
 * OptionTarget is disabled. Both render methods share translate and its cache, and each delegates
 * drawing to one reused default renderer.
 */
package app.editor;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

final class OptionCellRenderer implements ListCellRenderer, TableCellRenderer,
    ItemEditor.ItemHolder {
  private Messages resources;
  private final DefaultTableCellRenderer tableRenderer;
  private final DefaultListCellRenderer listRenderer;
  /**
   * Maps full lookup keys to the text to show, including misses, so each key reaches Messages at
   * most once.
   */
  private final Map translationCache;
  private final String keyPrefix;
  /**
   * Null until setItem is called; while it is null, cells render enabled.
   */
  private OptionTarget item;

  public OptionCellRenderer(final OptionItem item, final Messages locale) {
    this.resources = locale;
    tableRenderer = new DefaultTableCellRenderer();
    listRenderer = new DefaultListCellRenderer();
    translationCache = new HashMap();
    keyPrefix = OptionUtils.getQualifiedName(item) + ".VALUE.";
  }

  public Component getTableCellRendererComponent(final JTable list, final Object value, final boolean selected,
                                                 final boolean hasFocus, final int row, final int column) {
    Object delegateValue = value;
    if (delegateValue != null && resources != null) {
      delegateValue = translate(delegateValue.toString());
    }
    tableRenderer.getTableCellRendererComponent(list, delegateValue, selected, hasFocus, row, column);
    if (item != null) {
      tableRenderer.setEnabled(item.isEnabled());
    } else {
      tableRenderer.setEnabled(true);
    }
    return tableRenderer;
  }

  public Component getListCellRendererComponent(final JList list, final Object value,
                                                final int index, final boolean selected, final boolean hasFocus) {
    Object delegateValue = value;
    if (delegateValue != null && resources != null) {
      delegateValue = translate(delegateValue.toString());
    }
    listRenderer.getListCellRendererComponent(list, delegateValue, index, selected, hasFocus);
    if (item != null) {
      listRenderer.setEnabled(item.isEnabled());
    } else {
      listRenderer.setEnabled(true);
    }
    return listRenderer;
  }

  private String translate(final String value) {
    String result = null;
    // For an item with qualified name Layout.style and value ORTHO, the key is
    // Layout.style.VALUE.ORTHO.
    String key = keyPrefix + value;
    result = (String) translationCache.get(key);
    if (result == null) {
      if (resources != null) {
        result = resources.get(key);
        if (result != null) {
          // A Messages that echoes the key back is treated as having no translation, so the raw
          // value is shown and cached.
          if (result.equals(key)) {
            result = value;
          }
          translationCache.put(key, result);
        } else {
          translationCache.put(key, value);
          result = value;
        }
      } else {
        result = value;
      }
    }
    return result;
  }

  public void setItem(OptionTarget item) {
    this.item = item;
    // The item is forwarded to a delegate renderer only when that renderer implements
    // ItemEditor.ItemHolder.
    if (listRenderer instanceof ItemEditor.ItemHolder) {
      ((ItemEditor.ItemHolder) listRenderer).setItem(item);
    }
    if (tableRenderer instanceof ItemEditor.ItemHolder) {
      ((ItemEditor.ItemHolder) tableRenderer).setItem(item);
    }
  }

  public OptionTarget getItem() {
    return item;
  }

}
