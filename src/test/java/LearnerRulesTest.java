/*
 * Checks two rules beneath the jobs: the search form's case box, and the place addStatistic gives
 * a new result among the stored ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Rules of Learner's search and results that the jobs rest on. */
public class LearnerRulesTest {

    /**
     * Both range boxes are set to index 9, so one book is searched; box 0 of the fourth item is
     * the case option, and Оглавление returns to the start screen so the helper can run again.
     */
    private static String[] search(String text, boolean letterCase) {
        Phone.command("Искать");
        Form form = (Form) Phone.show("Поиск по Библии:");
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(9, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(9, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, letterCase);
        Phone.command("Искать");
        String[] rows = Phone.rows((List) Phone.show("Результаты поиска:"));
        Phone.command("Оглавление");
        Phone.show("Разделы Библии");
        return rows;
    }

    @Test
    public void aLowerCaseQueryFindsUpperCaseTextOnlyWithoutTheCaseBox() {
        Phone.start(true);
        Phone.show("Разделы Библии");
        // With the case box set, the lower-case query finds nothing; cleared, it matches three
        // verses written with a capital.
        assertEquals(0, search("высокий", true).length);
        assertArrayEquals(new String[] { "2-е Иоанна 1:3", "2-е Иоанна 1:5", "2-е Иоанна 1:8" },
                search("высокий", false));
    }

    @Test
    public void resultsRankByRightAnswersThenNewestFirst() {
        Learner learner = Phone.start(true);
        // Each call returns the new result's 0-based place: more right answers rank higher, and on
        // a tie a larger first argument ranks higher. So 500 with 10 right comes after 1000 (place
        // 1), 2000 goes to the top (0), 3000 with 9 falls below the three tens (3), and 100 with
        // 11 leads (0).
        assertEquals(0, learner.addStatistic(1000, 10, 5));
        assertEquals(1, learner.addStatistic(500, 10, 5));
        assertEquals(0, learner.addStatistic(2000, 10, 5));
        assertEquals(3, learner.addStatistic(3000, 9, 6));
        assertEquals(0, learner.addStatistic(100, 11, 4));
    }
}
