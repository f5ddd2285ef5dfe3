package app.editor;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * OptionPanelBuilder is a container that manages group and group entry 
 * editors to facilitate the GUI construction. 
 */
class OptionPanelBuilder extends BaseNode implements EditableItem, ChangeSource {

  // constructor
  private JPanel panel;       // target panel
  /**
   * Needed only while the panel is built; the constructor sets it to null once buildPanel returns.
   */
  private DataItem data;      // data item
  private DefaultEditorFactory binder;  // option binder

  // construction
  private final Map groups;     // group binding map
  /**
   * Items and groups already laid out; this is what keeps a card's items from also being placed at
   * top level.
   */
  private final Set placed;     // items placed in the layout
  
  /**
   * Constructs the editor for the specified item.
   */
  public OptionPanelBuilder(DataItem data, DefaultEditorFactory binder) {
    // The fields buildPanel reads must be set first, and placed and groups must exist before it
    // runs.
    super(data.size());
    
    this.data = data;
    this.binder = binder;
    this.placed = new HashSet();
    this.groups = new HashMap();
    this.panel = buildPanel();

    // release construction time references
    this.data = null;
    this.binder = null;
    }
  
  /**
   * Returns the implementation component.
   */
  public JComponent getComponent() { 
    return panel; 
    }
  
  /*
   * Builds the container panel holding all the option components.
   */
  private JPanel buildPanel() {
    // get the item list prefix
    Object ph = data.getAttribute(DataItem.PREFIX_KEY);
    // A non-empty prefix gets a trailing dot, so "net" makes message keys like "net.GROUP.title".
    // A missing, non-string or empty prefix adds nothing.
    String pf = ((ph instanceof String) && 
                 (((String)ph).length() > 0)) ? 
      ((String)ph) + "." : "";

    AlignedGridLayout parentLayout = new AlignedGridLayout();
    
    // construct target panel
    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
    panel.setLayout(parentLayout);

    Iterator children = null;
    
    // add managed items
    int size = data.size();
    for (int i = 0; i < size; i++) { 
      OptionItem item = data.get(i);
      // First pass: collect every option of each keyed group under its controller id. When the
      // first item of a card group is reached during layout, all of its cards are then known.
      BindingContext group = findKeyedGroup(item);

      if (group != null) {
        Object key = group.getProperty(DefaultEditorFactory.CONTROLLER_ID_KEY);
        OptionGroupHolder holder = (OptionGroupHolder)groups.get(key);
        if (holder == null) {
          holder = new OptionGroupHolder();
          groups.put(key, holder);
          }
        // The same option can be reached through several of its items; addOption keeps just one
        // copy.
        holder.addOption(group);
        }
      }
    children = null;
    
    // Second pass. Child calls for card contents share placed and groups, so the clearing below
    // must wait until the whole tree is laid out.
    layoutItems(data.iterator(), pf, panel, parentLayout);
    
    // dispose the group holders
    for (Iterator i = groups.values().iterator(); i.hasNext(); )
      ((OptionGroupHolder)i.next()).reset();
    
    groups.clear();
    placed.clear();
    
    return(panel);
    }

  /*
   * Layouts the editor components for the items,
   */
  private void layoutItems(Iterator groupItems, String pf, 
      JPanel panel, AlignedGridLayout parentLayout) {

    // label insets
    Insets iC1 = new Insets(3,3,4,4);   // label in group
    Insets iC2 = new Insets(3,7,4,4);   // label
    
    // field and wide item insets
    Insets iF1 = new Insets(1,3,4,3);   // field in group
    Insets iF2 = new Insets(1,3,4,7);   // field
    Insets iF3 = new Insets(1,3,4,3);   // wide item in group
    Insets iF4 = new Insets(1,7,4,7);   // wide item

    // holds the weight y added by the components
    double groupWeight = 0;

    // label
    GridBagConfig l = new GridBagConfig();
    l.gridy = 0; l.anchor = GridBagConstraints.NORTHWEST;
    l.fill = GridBagConstraints.NONE;
    l.gridwidth = 1; l.gridheight = 1;
    l.weightx = 0; l.weighty = 0;
    l.gridx = 0; l.insets = iC2; 

    // field
    GridBagConfig f = new GridBagConfig();
    f.gridy = 0; f.anchor = GridBagConstraints.NORTHWEST;
    f.fill = GridBagConstraints.HORIZONTAL;
    f.gridwidth = 1; f.gridheight = 1;
    f.weightx = 1; f.weighty = 0;
    f.gridx = 1; f.insets = iF2;

    // full width item
    GridBagConfig x = new GridBagConfig();
    x.anchor = GridBagConstraints.NORTHWEST;
    x.fill = GridBagConstraints.BOTH;
    x.gridwidth = 2; x.gridheight = 1;
    x.weightx = 1; x.weighty = 0;
    x.gridx = 0; x.gridy = 0; 
    x.insets = iF4;

    // titled group frame
    GridBagConfig g = new GridBagConfig();
    g.anchor = GridBagConstraints.NORTHWEST;
    g.fill = GridBagConstraints.BOTH;
    g.insets.top = 4; g.insets.bottom = 8;
    g.gridwidth = 2; g.gridheight = 1; 
    g.weightx = 1; g.weighty = 0;
    g.gridx = 0; g.gridy = 0;

    // card panel
    GridBagConfig h = new GridBagConfig();
    h.anchor = GridBagConstraints.NORTHWEST;
    h.fill = GridBagConstraints.BOTH;
    h.insets.top = 4; h.insets.bottom = 8;
    h.gridwidth = 2; h.gridheight = 1; 
    h.weightx = 1; h.weighty = 0;
    h.gridx = 0; h.gridy = 0;
    
    // group card
    GridBagConfig card = new GridBagConfig();
    
    Messages context = binder.getContext();
    
    // Orders card contents by their position in the data item. Indexes 7, 2, 5 lay out as 2, 5, 7.
    // It reads data, so it works only during construction.
    final Comparator comparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        return(data.indexOf(o1) - data.indexOf(o2));
        }
      };
    
    List sorted = new ArrayList();

    // items may be added to more than one group 
    BindingContext group = null;  // group that title border is defined for

    // group frame
    JPanel groupFrame = null;
    
    // construction time data
    JPanel cardPanel = null;                  // option card panel
    Iterator items = null;                    // nested items

    // current option item
    OptionItem current = null;
    
    // group enabled state listener
    GroupEnabledListener gel = null;
    
    // l, f and x are reused for every row, so any weight or fill changed for one row must be
    // undone before the next.
    while (groupItems.hasNext()) {
      current = (OptionItem)groupItems.next();
        
      // ignore processed items managed by group cards
      if (placed.contains(current)) 
        continue;
      
      // update titled group frame
      BindingContext item = findTitledGroup(current);
      
      // first find or update current group
      if (item != null && !placed.contains(item)) {
        // Consecutive items of the same titled group share one frame. A new frame is opened only
        // when the group changes.
        if (item != group) {
          group = item; // update group
          String title = (String)group.getProperty("OptionGroup.title");  
          
          // load titled group border message
          String ttl = (context != null) ? 
              context.getMessage(pf + "GROUP." + title) : title;
          
          // create new group frame and add to target
          groupFrame = new JPanel(
            parentLayout.createChildLayout());
          
          groupFrame.setBorder(BorderFactory.createTitledBorder(ttl));
          gel = new GroupEnabledListener(groupFrame);
          // The frame takes one top-level row. Rows inside it are counted by l, f and x starting
          // again at 0.
          panel.add(groupFrame, g);
          g.gridy++;
              
          // update group configs
          l.insets = iC1;
          f.insets = iF1;
          x.insets = iF3;
          l.gridy = 0;
          f.gridy = 0;
          x.gridy = 0;
          }
        }

      else {
        // Outside a frame, rows follow the top-level counter held in g.gridy.
        groupFrame = null;
        gel = null;
        l.insets = iC2;
        f.insets = iF2;
        x.insets = iF4;
        l.gridy = g.gridy;
        f.gridy = g.gridy;
        x.gridy = g.gridy;
        }

      // find item's card group
      BindingContext keyed = findKeyedGroup(current);
      
      // process card group
      if (keyed != null && !placed.contains(keyed)) {
        
        // set when the titled group gets marked below
        boolean currentPlaced = false;
        
        // first mark titled group if not placed
        if (item != null && !placed.contains(item)) {
          // The titled group is marked while the cards are built, so the nested layout does not
          // open a second frame for it. It is unmarked below, so the following items still land in
          // this frame.
          placed.add(item);
          currentPlaced = true;
          }
        
        // build group card panel
        cardPanel = new JPanel(new CardLayout());
        // Never null: the first pass registered every group that findKeyedGroup can return.
        OptionGroupHolder od = (OptionGroupHolder)groups.get(
            keyed.getProperty(DefaultEditorFactory.CONTROLLER_ID_KEY));
          
        // Each option becomes one card, named by its CARD_ID_KEY.
        for (Iterator it = od.optionIterator(); it.hasNext(); ) {
          BindingContext option = (BindingContext)it.next();

          // list grouped items
          placed.add(option);

          // create card panel
          JPanel cp = new JPanel(
              parentLayout.createChildLayout());
          // Registers the card with the parent layout so its columns align with the outer grid.
          parentLayout.addLayoutComponent(cp, card);
          
          // add group components
          sorted.clear();
          items = option.iterateBoundItems();
          while (items.hasNext())
            sorted.add(items.next());
          Collections.sort(sorted,  comparator);
          layoutItems(sorted.iterator(), pf, cp, parentLayout);
          
          // bind card title, if any
          Object title = option.getProperty("OptionGroup.title");
          if (title instanceof String) {
            // load titled group border message
            String ttl = (String)((context != null) ? 
              context.getMessage(pf + "GROUP." + title) : title);
            cp.setBorder(BorderFactory.createTitledBorder(ttl));
            }
          
          // add group to card panel
          cardPanel.add(cp, option.getProperty(DefaultEditorFactory.CARD_ID_KEY));
          }
        
        // bind card panel to option
        od.setPanel(cardPanel);
        
        // add group to target
        h.gridy = (groupFrame != null) ? l.gridy : g.gridy;
        
        (groupFrame != null ? groupFrame : panel).add(cardPanel, h);
        
        // update grid
        l.gridy++; f.gridy++; x.gridy++;
        if (groupFrame == null) g.gridy++;
        
        // if currentPlaced remove first
        if (currentPlaced) placed.remove(item);
        
        // continue loop
        continue;
        }
        
      // now ok to add item
      String ckey = OptionUtils.getQualifiedName(current);
      
      // create the item editor
      ItemEditor editor = binder.createNodeEditor(current);  

      // Must be marked before any later lookup, so a card group met again through this item is
      // skipped.
      placed.add(current);
      addChild(editor);
      
      // bind the editor to its card group holder
      Object key = current.getProperty(DefaultEditorFactory.CONTROLLER_ID_KEY);
      // An item carrying a controller id is the editor whose value picks the visible card.
      if (key != null) {
        OptionGroupHolder od = (OptionGroupHolder)groups.get(key);
        od.setItem(editor);
        }
      
      // register component with current group listener
      if (gel != null) gel.addItem(editor);
        
      // check if entry has a fill weight  
      Object fill = current.getProperty(
          DefaultEditorFactory.FILL_SPACE_WEIGHT_KEY);
      double weightY = 0;
      
      // A positive fill weight lets the row grow vertically. A CommentOption without one gets 10,
      // so fill 2.5 gives 2.5, a comment with fill 0 gives 10, and any other item with fill 0
      // gives 0.
      if ((current instanceof CommentOption) || 
          (fill instanceof Number && ((Number)fill).doubleValue() > 0)) {
        weightY = (fill instanceof Number && 
          ((Number)fill).doubleValue() > 0) ? 
            // default weight of 10.0
            ((Number)fill).doubleValue() : 10;
            
        // configure fill weight and sizes
        x.weighty = weightY;
        f.weighty = weightY;
        x.fill = GridBagConstraints.BOTH;
        f.fill = GridBagConstraints.BOTH;
        groupWeight += weightY;
        }
      
      String tip = current.getTipText();
      
      // load option tooltip
      if (tip == null && context != null) {
        // A result that still ends in "TOOLTIP" is treated as an unresolved message and gives no
        // tooltip.
        tip = context.getMessage(ckey + ".TOOLTIP");
        if (tip != null && tip.endsWith("TOOLTIP"))
          tip = null;
        }

      JComponent comp  = null;
      // A new handler is made for each item but attached only when a help action exists.
      HelpPopupHandler helpHandler = new HelpPopupHandler();
      
      // labeled item
      if (current.isEditable()) {
        // link textual component label
        String s = null;
        Action action = null;
        
        // With a context the label text comes from the message for the qualified name; without one
        // it falls back to the item name.
        if (context != null) {
          // load label text
          s = context.getMessage(ckey);
          
          // get help link
          action = context.getAction(ckey + ".ONLINE_HELP.URL");
          }
        
        // default to label or name
        else
          s = current.getName();
        
        // add label
        JLabel label = new JLabel(s, 
            SwingConstants.LEFT);
        
        label.setVerticalAlignment(SwingConstants.TOP);
        label.setText(s);
        
        // listen for enabled property change
        bindEnabled(label, editor);
        // Sets the starting state; the listener bound above only follows later changes.
        label.setEnabled(editor.isEnabled());
        
        (groupFrame != null ? groupFrame : panel).add(label, l);
        
        // label can launch help
        if (action != null) {
          label.addMouseListener(helpHandler);
          label.putClientProperty("HELP_ACTION_KEY", action);
          }
        
        comp = editor.getComponent(); 
        (groupFrame != null ? groupFrame : panel).add(comp, f);
        label.setLabelFor(comp);
        
        // label tooltip
        if (tip != null && tip.trim().length() > 0)
          label.setToolTipText(tip);
        }
      
      else {
        comp = editor.getComponent(); 
        (groupFrame != null ? groupFrame : panel).add(comp, x);
        }
        
      // update tooltip for comment
      if (tip != null && tip.trim().length() > 0 && 
          comp.getToolTipText() == null) {
        comp.setToolTipText(tip);
        }
        
      // add next component
      l.gridy++;
      f.gridy++;
      x.gridy++;
      if (groupFrame == null) g.gridy++;

      // clear fixed sizing
      if (weightY > 0) {
        // Undoes the fill settings, so only this row stretches.
        x.weighty = 0;
        f.weighty = 0;
        x.fill = GridBagConstraints.HORIZONTAL;
        f.fill = GridBagConstraints.HORIZONTAL;
        }
      }
    
    // no fixed height components
    if (groupWeight <= 0) {
      // add dummy vertical resize on empty containers
      GridBagConfig kj = new GridBagConfig();
      
      // configure container fill
      kj.weightx = 1; kj.weighty = 1;
      // When no row claims vertical weight, an empty filler takes the spare height, so the rows
      // stay at the top.
      kj.gridwidth = 2; kj.gridheight = 1;
      kj.gridx = 0; kj.gridy = -1;
      kj.fill = GridBagConstraints.BOTH;

      // add resize component
      JPanel kj2 = new JPanel();
      kj2.setMinimumSize(new Dimension(0,0));        
      panel.add(kj2, kj);
      }
    }
  
  /*
   * Returns the option group node controlling the specified item. If the
   * returned group binding context holds a group title; group editor component 
   * will be added to it.
   */
  private BindingContext findTitledGroup(OptionItem item) {
    Object obj = item.getProperty(OptionItem.GROUPS);
    
    if (obj instanceof Collection) {
      for (Iterator i = ((Collection)obj).iterator(); i.hasNext(); ) {
        BindingContext group = (BindingContext)i.next();

        // A titled group is one with a string title and no controller id. Groups with a controller
        // id become cards instead.
        if (group.getProperty("OptionGroup.title") 
                instanceof String && 
              group.getProperty(DefaultEditorFactory.CONTROLLER_ID_KEY) == null) 
          return(group);
        }
      }
    
    return(null);
    }
  
  /*
   * Returns the first option group node controlling the specified item. 
   */
  private BindingContext findKeyedGroup(OptionItem item) {
    // Returns the first group with a controller id, or null when the property is missing or not a
    // collection. Both passes rely on getting the same answer.
    Object obj = item.getProperty(OptionItem.GROUPS);
    
    if (obj instanceof Collection) {
      for (Iterator i = ((Collection)obj).iterator(); i.hasNext(); ) {
        BindingContext group = (BindingContext)i.next();
        if (group.getProperty(DefaultEditorFactory.CONTROLLER_ID_KEY) != null)
          return(group);
        }
      }
    
    return(null);
    }
  
  // binds the label enabled state to the encapsulated editor
  private void bindEnabled(JLabel label, EditableItem ee) {
    if (ee instanceof ListenerBinder)
      ((ListenerBinder)ee).addPropertyChangeListener(
        BaseEditor.ENABLED_PROPERTY, new LabelEnabledListener(label));
    }
  
  /**
   * Manages group controllers and items that require control.
   */
  private final static class OptionGroupHolder {
    
    // constructor
    EditableItem item;      // editor item
    Collection options = new ArrayList();  // controlled options
    
    // construction time
    JPanel panel;
    
    OptionGroupHolder() { }

    /**
     * Adds the specified option.
     */
    public BindingContext addOption(BindingContext oi) {
      // Duplicates are ignored, so each card is built once.
      if (!options.contains(oi)) 
        options.add(oi);
      return(oi);
      }
    
    // returns an iterator on the list items
    public Iterator optionIterator() { 
      return(options.iterator()); 
      }
    
    // returns true if empty
    public boolean isEmpty() { return(options.isEmpty()); }

    /*
     * Releases the held references.
     */
    public void reset() {
      item = null;
      options.clear();
      options = null;
      panel = null;
      }
    
    public void setItem(EditableItem item) {
      this.item = item;
      // Cards are bound only once both the controller editor and the card panel are set, whichever
      // comes first.
      if (panel != null && this.item instanceof ListenerBinder) 
        bindCard();
      }
    
    public void setPanel(JPanel panel) {
      this.panel = panel;
      if (item != null && item instanceof ListenerBinder) 
        bindCard();
      }
    
    private void bindCard() {
      ((ListenerBinder)item).addPropertyChangeListener(
          BaseEditor.VALUE_PROPERTY, new CardSwitchListener(panel));
      
      if (item instanceof ItemEditor) {
        Object obj = ((ItemEditor)item).getValue();
        
        // Shows the card named by the controller's current value. A null value leaves the card
        // layout's default card.
        if (obj != null)
          ((CardLayout)panel.getLayout()).show(panel, obj.toString());
        }
      }
    }
  
  /**
   * Manages the card switching for option groups.
   */
  private final static class CardSwitchListener implements PropertyChangeListener {
    
    private CardLayout layout;
    private JPanel panel;
    
    /**
     * Creates a switch listener for the specified card group editor.
     */
    public CardSwitchListener(JPanel group) {
      this((CardLayout)group.getLayout(), group);
      }
    
    public CardSwitchListener(CardLayout layout, JPanel panel) {
      this.layout = layout;
      this.panel = panel;
      }

    /**
     * Updates group cards.
     */
    public void propertyChange(PropertyChangeEvent e) {
      Object currentValue = e.getNewValue();
      
      // A null value leaves the visible card unchanged.
      if (currentValue != null)
        layout.show(panel, currentValue.toString());
      }
    }
  
  /**
   * Manages group enabled state to update titled group borders.
   */
  private final static class GroupEnabledListener implements 
      PropertyChangeListener {
    
    private final Collection items = new ArrayList();
    private final JComponent component;
    
    /**
     * Creates a listener for the specified titled border group frame.
     */
    public GroupEnabledListener(JComponent component) {
      this.component = component;
      }
    
    public void addItem(ItemEditor ee) {
      items.add(ee);
      if (ee instanceof ListenerBinder)
        ((ListenerBinder)ee).addPropertyChangeListener("enabled", this);
      }
    
    public void removeItem(ItemEditor ee) {
      if (ee instanceof ListenerBinder)
        ((ListenerBinder)ee).removePropertyChangeListener("enabled", this);
      items.remove(ee);
      }

    /**
     * Updates component enabled state and property group border title color.
     */
    public void propertyChange(PropertyChangeEvent e) {
      updateEnabled();
      }
    
    private void updateEnabled() {
      boolean b = false;
      // The frame stays enabled while any member is enabled, and its title color follows that
      // state.
      for (Iterator i = items.iterator(); i.hasNext(); )
        b |= ((ItemEditor)i.next()).isEnabled();
      
      component.setEnabled(b);
      
      // update group label
      Border bd = component.getBorder();
      if (bd instanceof TitledBorder) {
        Color c = UiDefaults.getColor(b ? 
            "Label.foreground" : "Label.disabledForeground");
        ((TitledBorder)bd).setTitleColor(c);
        }
      } 
    }
  
  /**
   * Manages label enabled state to match the encapsulated label editor
   * component. 
   */
  private final static class LabelEnabledListener implements 
      PropertyChangeListener {
    
    private final JComponent component;
    
    /**
     * Creates a listener for the specified label component.
     */
    public LabelEnabledListener(JComponent label) {
      this.component = label;
      }

    /**
     * Updates label enabled state.
     */
    public void propertyChange(PropertyChangeEvent e) {
      component.setEnabled((Boolean)e.getNewValue());
      }
    }
  
  /**
   * Manages labels tied to a menu item in order to launch the help file.
   */
  private final static class HelpPopupHandler implements MouseListener, 
      ActionListener {
    
    // pop up menu
    private JPopupMenu popup;
    
    // menu popup action
    private Action helpAction;
    
    // pop up source
    private Object source;
    
    // menu item
    private JMenuItem menuItem = new JMenuItem();

    /**
     * Creates a help popup handler to launch the help file.
     */
    public HelpPopupHandler() { 
      menuItem.addActionListener(this);
      popup = new JPopupMenu();
      popup.add(menuItem);
      }

    // mouse listener implementation
    public void mouseClicked(MouseEvent e) { 
      // Every mouse event is checked, because platforms raise the popup trigger on press or on
      // release.
      if (e.isPopupTrigger()) 
        showPopup(e);
      }
    
    public void mouseEntered(MouseEvent e) { 
      if (e.isPopupTrigger()) 
        showPopup(e);
      }
    
    public void mouseExited(MouseEvent e) { 
      if (e.isPopupTrigger()) 
        showPopup(e);
      }
    
    public void mousePressed(MouseEvent e) { 
      if (e.isPopupTrigger()) 
        showPopup(e);
      }
    
    public void mouseReleased(MouseEvent e) { 
      if (e.isPopupTrigger()) 
        showPopup(e);
      }

    /**
     * Displays popup menu at specified coordinates.
     */
    public void showPopup(MouseEvent e) { 
      // The label is kept as the source, so the help action receives it in its ActionEvent.
      source = e.getSource();
      helpAction = (Action)((JComponent)e.getComponent()).getClientProperty(
        "HELP_ACTION_KEY");
      menuItem.setText((String)helpAction.getValue(Action.NAME));
      popup.show(e.getComponent(), e.getX(), e.getY());
      }

    /**
     * Handles popup menu action.
     */
    public void actionPerformed(ActionEvent e) {
      helpAction.actionPerformed(new ActionEvent(source, 
          ActionEvent.ACTION_PERFORMED, 
          (String)helpAction.getValue(Action.ACTION_COMMAND_KEY)));
      }
    }
  
  }  // end OptionPanelBuilder
