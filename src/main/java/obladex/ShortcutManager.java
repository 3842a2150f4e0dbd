/*
 * Binds key and joystick button names to user actions, keeps them as indexed parameters in the
 * machine state and builds the editing panel. Key events arrive through dispatchShortcutEvent.
 * While an edit dialog has set m_Capture, the next event is kept as m_CapturedKey and the dialog
 * is closed instead of running an action; the dialog's close callback then applies the key. Each
 * add, rename, re-map or delete writes the whole list back with storeShortcuts.
 */
package obladex;

import com.obladex.uwk.DialogCallback;
import com.obladex.uwk.SimpleVariable;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.Variable;
import com.obladex.uwk.VariableObserver;
import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.Layout;

import obladex.gcode.MachState;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Maps keys and joystick buttons to named actions and builds the panel that edits them.
 * m_Shortcuts keeps the order for storing and display, and m_ShortcutsMap gives lookup by key;
 * every change must update both, and is stored into the actual machine state.
 */
public class ShortcutManager {

   /**
    * Kind of event passed to dispatchShortcutEvent; it chooses which action callback runs.
    */
   public enum Press {
      PRESSED,
      RELEASED,
      PRESSED_LONG
   }

   /**
    * Entries are changed in place when renamed or re-mapped, so the list and the map share one
    * object and the list order is kept.
    */
   static class ShortcutEntry {
      String m_KeyName;
      String m_ActionName;

      ShortcutEntry(String key, String action) {
         m_KeyName = key;
         m_ActionName = action;
      }
   }
   
   /**
    * Action names offered in each combo box, built by getLayout with "Undefined" appended last;
    * createButtons needs it set first.
    */
   private String m_ActionNames[];

   private static String BUTTON_SIZE = "width 150:150:150";
   private Main m_Main;

   private LinkedList<ShortcutEntry> m_Shortcuts = new LinkedList<ShortcutEntry>();
   private Hashtable<String, ShortcutEntry> m_ShortcutsMap = new Hashtable<String, ShortcutEntry>();

   /**
    * True from opening a set-shortcut dialog until the next key event or the dialog's close; while
    * true, dispatching becomes capturing.
    */
   private boolean m_Capture;
   private String m_CapturedKey;

   private void addShortCut(ShortcutEntry se) {
      m_Shortcuts.add(se);
      m_ShortcutsMap.put(se.m_KeyName, se);
   }

   public ShortcutManager(Main main) {
      m_Main = main;
   }

   /**
    * Appends to the current entries without clearing them; a pair with a null key or action is
    * skipped, and a failed read is logged before loading goes on with the next index.
    */
   public void loadShortcuts(MachState state) {
      // + loading shortcuts: 15306 holds the count, 268435456 the keys, 268435457 the actions
      int size = state.getParamInt(15306);
      for (int i = 0; i < size; i++) {
         String key = null;
         String value = null;
         try {
            key = state.getParamString(268435456, i);
            value = state.getParamString(268435457, i);
            if (key != null && value != null) {
               addShortCut(new ShortcutEntry(key, value));
            }
         } catch (Exception e) {
            System.err.println("Failed to load short cut key='" + key + "' action='" + value + "' no " + i);
         }
      }
   }

   /**
    * Writes the count, then each key and action at its list position, so loadShortcuts restores
    * the same order.
    */
   public void storeShortcuts(MachState state) {
      // + storing shortcuts
      state.setParam(15306, m_Shortcuts.size());
      int i = 0;
      for (ShortcutEntry se : m_Shortcuts) {
         state.setParam(268435456, i, se.m_KeyName);
         state.setParam(268435457, i, se.m_ActionName);
         i++;
      }
   }

   /**
    * Returns true when the event is consumed: either captured for a dialog, of any press type, or
    * bound to a key even if its action no longer exists. Only an unbound key while not capturing
    * returns false.
    */
   public boolean dispatchShortcutEvent(Object source, ShortcutManager.Press type, String keyname) {
      if (m_Capture) {
         m_CapturedKey = keyname;
         m_Capture = false;
         UWKit.closeDialog();
      }
      else {
         ShortcutEntry se = m_ShortcutsMap.get(keyname);
         if (se == null) {
            return false;
         }

         // A missing action is reported to the user, and the event still counts as handled.
         UserActions.Action a = m_Main.m_Actions.getActionByName(se.m_ActionName);
         if (a == null) {

            Main.m_MainWindow.setButtonErrorAndBeep("Action '" + se.m_ActionName + "' defined for key/button '" + keyname + "' does not exist.");
         }
         else {
            if (type == ShortcutManager.Press.PRESSED) {
               a.callOnPressed(source);
            }

            if (type == ShortcutManager.Press.RELEASED) {
               a.callOnReleased(source);
            }

            if (type == ShortcutManager.Press.PRESSED_LONG) {
               a.callOnPressedLong(source);
            }
         }
      }
      return true;
   }

   /**
    * Adds one row: a button showing the key, which opens the capture dialog to rename or delete,
    * and a combo box for the action. The key is held in a one-element array so the listeners can
    * change it after a rename and look the entry up by its current name.
    */
   private void createButtons(Layout buttons, ShortcutEntry shortcut) {
      final String[] name = { shortcut.m_KeyName };
      SimpleVariable value = new SimpleVariable(shortcut.m_ActionName);
      Button btn = UWKit.newButton(name[0]);
      buttons.add(btn, BUTTON_SIZE);

      // Action names serve as both values and labels.
      final ComboBox combo = UWKit.newComboBox(value, m_ActionNames, m_ActionNames);
      buttons.add(combo, "wrap");

      btn.addActionListener(new ActionListener() {

         @Override
         public void onAction() {
            // capture key/button
            m_Capture = true;
            m_CapturedKey = null;
            UWKit.showInformationDialog("Set Shortcut",
                                        "<b>Press a Keyboard Key or Joystick Button to define a shortcut key,</b><br><br> or press Delete to remove this shortcut.<br><br>or click Cancel", "Delete", null, "Cancel", new DialogCallback() {

                                           @Override
                                           public void onClose(DialogOptions options) {
                                              // Delete or Cancel closes it without a key: the next key is a shortcut again.
                                              m_Capture = false;

                                              // YES is the Delete button: the entry leaves both
                                              // the list and the map, and its row is removed from
                                              // the panel.
                                              if (options == DialogOptions.YES) {
                                                 // delete shortcut
                                                 m_Shortcuts.remove(shortcut);
                                                 m_ShortcutsMap.remove(name[0]);
                                                 buttons.remove(btn);
                                                 buttons.remove(combo);
                                                 buttons.relayout();
                                                 storeShortcuts(m_Main.m_ActualMachState);
                                              } else {
                                                 if (m_CapturedKey != null) {
                                                    // The check includes the row's own key, so pressing
                                                    // the same key again shows the conflict dialog; a
                                                    // conflict leaves the entry unchanged.
                                                    if (m_ShortcutsMap.containsKey(m_CapturedKey)) {
                                                       UWKit.showErrorDialog("Shortcut Conflict",
                                                                             "<b>The shortcut you have selected, '" + m_CapturedKey + "', is already in use.</b><br><br>You must delete the previous usage before you can continue.",
                                                                             null, null, "OK", null);
                                                    } else {
                                                       // Re-keys the map and updates the entry in place, so
                                                       // its position in m_Shortcuts and in the stored
                                                       // order stays the same; e.g. renaming F5 to F6
                                                       // stores F6 at F5's old index.
                                                       ShortcutEntry t = m_ShortcutsMap.get(name[0]);
                                                       m_ShortcutsMap.remove(name[0]);
                                                       name[0] = m_CapturedKey;
                                                       btn.setText(name[0]);
                                                       t.m_KeyName = name[0];
                                                       m_ShortcutsMap.put(t.m_KeyName, t);
                                                       storeShortcuts(m_Main.m_ActualMachState);
                                                    }
                                                 }
                                              }
                                           }
                                        });
         }
      });

      // A new combo selection sets the action of the entry found under the current key and stores
      // the list at once.
      value.addObserver(new VariableObserver() {

         @Override
         public void valueChanged(Variable v) {
            ShortcutEntry entry = m_ShortcutsMap.get(name[0]);
            entry.m_ActionName = v.getValue().toString();
            storeShortcuts(m_Main.m_ActualMachState);
         }
      });
   }

   /**
    * Rebuilds the action names on every call, e.g. actions {A, B} give {A, B, Undefined}, then
    * adds one row per entry in list order, followed by the New Shortcut button.
    */
   public Layout getLayout(Main main) {

      String strings[] = main.m_Actions.getActionNames();
      m_ActionNames = new String[strings.length + 1];
      m_ActionNames[strings.length] = "Undefined";
      System.arraycopy(strings, 0, m_ActionNames, 0, strings.length);

      Layout layout = UWKit.newTitledLayout("Keyboard/Joystick Shortcuts");

      // add scroll panel as container
      Layout scroller = UWKit.newScrollLayout();
      Layout buttons = UWKit.newLayout("filly");

      layout.add(UWKit.newLabel("Key/Button"), "gap 10," + BUTTON_SIZE);
      layout.add(UWKit.newLabel("Action"), "wrap");

      layout.add(scroller, "height 180,span 2");

      scroller.add(buttons);

      for (ShortcutEntry se : m_Shortcuts) {
         createButtons(buttons, se);
      }

      Button newbtn = UWKit.newButton("<html><i>New Shortcut</i></html>");
      buttons.add(newbtn, BUTTON_SIZE);
      newbtn.addActionListener(new ActionListener() {

         @Override
         public void onAction() {

            // New entries are refused once 200 exist, before capture begins.
            if (m_Shortcuts.size() >= 200) {
               UWKit.showErrorDialog("Too Many Shortcuts",
                                     "<b>You can have maximum of 200 shortcuts.</b><br><br>", null, null, "OK", null);
               return;
            }

            // capture key/button
            m_Capture = true;
            m_CapturedKey = null;
            UWKit.showInformationDialog("Set Shortcut",
                                        "<b>Press a Keyboard Key or Joystick Button to define a shortcut key,</b><br><br>or click Cancel", null, null, "Cancel", (options) -> {
                                           // Cancel without a key press leaves everything
                                           // unchanged, and the next key is a shortcut again.
                                           m_Capture = false;
                                           if(m_CapturedKey == null) {
                                              return;
                                           }

                                           if (m_ShortcutsMap.containsKey(m_CapturedKey)) {
                                              UWKit.showErrorDialog("Shortcut Conflict",
                                                                    "<b>The shortcut you have selected, '" + m_CapturedKey + "', is already in use.</b><br><br>You must delete the previous usage before you can continue.",
                                                                    null, null, "OK", null);
                                           } else {

                                              // remove the new-shortcut button and add it back at the very end
                                              buttons.remove(newbtn);

                                              // A new entry starts as "Undefined", the last combo
                                              // choice, and is stored at the end of the list.
                                              ShortcutEntry entry = new ShortcutEntry(m_CapturedKey, "Undefined");
                                              m_Shortcuts.add(entry);
                                              m_ShortcutsMap.put(entry.m_KeyName, entry);

                                              createButtons(buttons, entry);
                                              storeShortcuts(m_Main.m_ActualMachState);

                                              buttons.add(newbtn, BUTTON_SIZE);
                                           }
                                        });
         }
      });
      return layout;
   }
}
