import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: starts Learner in MicroEmulator's headless host and works its screens the way a
 * user does, through the host's DisplayAccess.
 */
final class Phone {

    /** Starts Learner; a fresh start first drops the record stores a previous start left. */
    static Learner start(boolean fresh) {
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "Learner" });
        return (Learner) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the current screen carries the given title and returns it. */
    static Displayable show(String title) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Displayable d = display().getCurrent();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen '" + title + "', shown: "
                        + (d == null ? null : d.getTitle()));
            }
            pause(20);
        }
    }

    /** Waits until the given screen is current. */
    static Displayable show(Displayable screen) {
        long end = System.currentTimeMillis() + 10000;
        while (display().getCurrent() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + screen + ", shown: " + display().getCurrent());
            }
            pause(20);
        }
        return screen;
    }

    /** The labels of the current screen's commands. */
    static String commands() {
        StringBuffer labels = new StringBuffer();
        Object[] ui = display().getCurrentUI().getCommandsUI().toArray();
        for (int i = 0; i < ui.length; i++) {
            labels.append(((CommandUI) ui[i]).getCommand().getLabel()).append(';');
        }
        return labels.toString();
    }

    /** Gives the command with the given label, waiting until the current screen carries it. */
    static void command(String label) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Displayable d = display().getCurrent();
            Object[] ui = display().getCurrentUI().getCommandsUI().toArray();
            for (int i = 0; i < ui.length; i++) {
                Command c = ((CommandUI) ui[i]).getCommand();
                if (c.getLabel().equals(label)) {
                    display().commandAction(c, d);
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no command '" + label + "' on " + d.getTitle() + ": " + commands());
            }
            pause(20);
        }
    }

    /** Selects a row of the current list. */
    static void select(int row) {
        List list = (List) display().getCurrent();
        list.setSelectedIndex(row, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    static String[] rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    /** The text of a form's string items, label and text, one after another. */
    static String text(Displayable form) {
        StringBuffer text = new StringBuffer();
        Form f = (Form) form;
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof StringItem) {
                StringItem item = (StringItem) f.get(i);
                text.append(item.getLabel() == null ? "" : item.getLabel()).append(item.getText());
            }
        }
        return text.toString();
    }

    /** Reads a field the screens keep to themselves, such as the word a canvas shows. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes a chapter file of the given text (its length in four bytes, then Windows-1251) to the
     * test class path and returns its resource name.
     */
    static String resource(String name, String text) throws Exception {
        byte[] bytes = text.getBytes("windows-1251");
        File root = new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(root, name)));
        out.writeInt(bytes.length);
        out.write(bytes);
        out.close();
        return "/" + name;
    }

    /** Distinct words of letters alone, as many as asked for, separated by spaces. */
    static String words(int count) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; i++) {
            text.append(word(i)).append(' ');
        }
        return text.toString();
    }

    static String word(int i) {
        String word = "";
        do {
            word = (char) ('a' + i % 26) + word;
            i /= 26;
        } while (i > 0);
        return word;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
