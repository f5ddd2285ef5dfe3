/*
 * Checks option values: conversion of assigned values and text, group membership kept in an option
 * property, and storage of nested value maps in flat properties through PropertyTree.
 */
package app.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class OptionValuesTest {
  @Test
  void optionsGroupTextAndStore() {
    Descriptor count = new Descriptor("count", 3);
    ColorOption color = new ColorOption("color", Color.red);
    StringOptionItem label = new StringOptionItem("label", "");
    BooleanValue flag = new BooleanValue("flag", true);
    // A string option stores an assigned Integer as its text.
    label.setValue(Integer.valueOf(42));
    assertEquals("42", label.getValue());

    BindingContext group = new BindingContext();
    group.attach(count);
    group.attach(flag);
    assertTrue(((Collection) count.getProperty(OptionItem.GROUPS)).contains(group));
    // Detaching the last group sets the groups property to null rather than to an empty
    // collection.
    group.detach(flag);
    assertFalse(group.isAttached(flag));
    assertNull(flag.getProperty(OptionItem.GROUPS));

    count.setText("17");
    assertEquals(Integer.valueOf(17), count.getValue());
    // Text that does not parse leaves the previous value of 17.
    count.setText("seventeen");
    assertEquals(Integer.valueOf(17), count.getValue());
    assertEquals("#ff0000", color.getText());
    // An opaque colour is written as six hex digits; with eight digits the alpha comes first, here
    // 0x80.
    color.setText("#80112233");
    assertEquals(0x80, ((Color) color.getValue()).getAlpha());
    // The null marker sets the value to null and is also what getText gives back.
    label.setText("<null/>");
    assertNull(label.getValue());
    assertEquals("<null/>", label.getText());
    flag.setText("false");
    assertEquals("false", flag.getText());

    Properties properties = new Properties();
    PropertyTree tree = new PropertyTree(properties);
    Map view = new HashMap();
    view.put(color.getName(), color.getText());
    Map values = new HashMap();
    values.put(count.getName(), count.getText());
    values.put("view", view);
    // Nested maps are stored under dotted keys, so count lands at opts.count, and the view map is
    // read back as a map.
    tree.putValues("opts", values);
    assertEquals("17", properties.getProperty("opts.count"));

    Map back = tree.getValues("opts");
    Descriptor reloaded = new Descriptor("count", 0);
    reloaded.setText((String) back.get("count"));
    assertEquals(Integer.valueOf(17), reloaded.getValue());
    assertEquals("#80112233", ((Map) back.get("view")).get("color"));
    // A plain entry at opts.view does not replace the nested map read back from its dotted
    // children.
    properties.setProperty("opts.view", "x");
    assertEquals("#80112233", ((Map) tree.getValues("opts").get("view")).get("color"));
  }
}
