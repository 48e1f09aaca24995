/*
 * Drives the whole Learner MIDlet through Phone under MicroEmulator, one test per user job:
 * browsing sections, books and chapters, reading a chapter, word-by-word reading, search, quiz,
 * statistics, settings, help and exit. Each test starts with the record stores dropped and waits
 * for the start screen, so no settings or results carry over between tests. Steps wait for screens
 * by title and give commands by label, so the Russian titles and labels are what bind the tests to
 * the app. Private fields such as chapterList, wordCanvas, questionBook and questionChapter are
 * read or set by reflection where no screen gives access.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** One test a job of the MIDlet (shared/JOBS.md), through Learner as MicroEmulator runs it. */
public class LearnerJobsTest {

    /**
     * Kept so helpers can reach the MIDlet's private fields through Phone.field and Phone.set.
     */
    private Learner learner;

    @Before
    public void start() {
        // A fresh start drops earlier record stores; show then blocks until the start screen is
        // current.
        learner = Phone.start(true);
        Phone.show("Разделы Библии");
    }

    @Test
    public void startListsTheSections() {
        assertArrayEquals(new String[] { "Новый Завет", "Ветхий Завет" },
                Phone.rows((List) Phone.show("Разделы Библии")));
        // Labels in the order the host keeps the commands, each followed by a semicolon, the last
        // one included.
        assertEquals("Помощь;Тест;Искать;Настройки;Выход;", Phone.commands());
    }

    @Test
    public void browseListsBooksThenChaptersAndGoesBack() {
        Phone.select(0);
        // Row 0 is the first section, which lists 27 books here.
        assertEquals(27, ((List) Phone.show("Новый Завет")).size());
        Phone.select(0);
        List chapters = (List) Phone.show("От Матфея");
        // Chapters are listed by their number, so row 27 reads "28".
        assertEquals(28, chapters.size());
        assertEquals("28", chapters.getString(27));
        // Each Назад goes up one level: chapter list, then book list, then sections.
        Phone.command("Назад");
        Phone.show("Новый Завет");
        Phone.command("Назад");
        Phone.show("Разделы Библии");
        Phone.select(1);
        assertEquals(50, ((List) Phone.show("Ветхий Завет")).size());
        // Row 49, the last of 50, is "3 кн. Ездры" with 16 chapters.
        Phone.select(49);
        assertEquals(16, ((List) Phone.show("3 кн. Ездры")).size());
    }

    /**
     * All three indexes are 0-based; the chapter list is waited for by identity, because its title
     * is the book's name, which this helper does not know.
     */
    private void openChapter(int section, int book, int chapter) {
        Phone.select(section);
        Phone.show(section == 0 ? "Новый Завет" : "Ветхий Завет");
        Phone.select(book);
        Phone.show((Displayable) Phone.field(learner, "chapterList"));
        Phone.select(chapter);
    }

    @Test
    public void chapterShowsItsWholeText() {
        // Book 49 and chapter 15 give the screen titled "3 кн. Ездры 16".
        openChapter(1, 49, 15);
        String text = Phone.text(Phone.show("3 кн. Ездры 16"));
        assertTrue(text, text.startsWith("1 Тихий край ищет шатёр! Дальний день"));
        // The chapter form keeps each verse with its number and its \r\n line break, down to the
        // last verse.
        assertTrue(text, text.endsWith("\r\n4 Ясный шатёр зовёт лес вечером и строит малый шатёр."
                + " Добрый сад несёт виноград всегда и видит высокий путь! Новый хлеб открывает луг рано.\r\n"));
        assertEquals("Назад;Пословно;Искать;", Phone.commands());
    }

    private static void key(Canvas canvas, int action) {
        // The game action is mapped to the canvas's key code and sent through DisplayAccess, as
        // the host does for a real key.
        Phone.display().keyPressed(canvas.getKeyCode(action));
    }

    private static int index(Canvas canvas) {
        return ((Integer) Phone.field(canvas, "index")).intValue();
    }

    /**
     * Polls the shown word every 20 ms and fails after ten seconds, naming the word on screen at
     * that time.
     */
    private static void waitFor(Canvas canvas, String word) {
        long end = System.currentTimeMillis() + 10000;
        while (!word.equals(Phone.field(canvas, "cardText"))) {
            assertTrue("shown: " + Phone.field(canvas, "cardText"), System.currentTimeMillis() < end);
            Phone.pause(20);
        }
    }

    /**
     * Waits until the word index has moved past from, which shows the timer is advancing on its
     * own.
     */
    private static void advanced(Canvas canvas, int from) {
        long end = System.currentTimeMillis() + 10000;
        while (index(canvas) <= from) {
            assertTrue(System.currentTimeMillis() < end);
            Phone.pause(20);
        }
    }

    @Test
    public void wordByWordPlaysPausesAndKeepsTheDelay() throws Exception {
        openChapter(0, 0, 0);
        Phone.show("От Матфея 1");
        Phone.command("Пословно");
        Canvas canvas = (Canvas) Phone.show((Displayable) Phone.field(learner, "wordCanvas"));
        // The first word of the chapter comes up before any key is pressed.
        waitFor(canvas, "Высокий");
        key(canvas, Canvas.RIGHT);
        waitFor(canvas, "город");
        // FIRE starts playback, so the index keeps growing past 1 with no further keys.
        key(canvas, Canvas.FIRE);
        advanced(canvas, 1);
        key(canvas, Canvas.UP);
        // UP during playback shortens the delay; the loop waits until the value 209 is in effect.
        while (TimingCanvas.getDelay() != 209) {
            Phone.pause(20);
        }
        MIDletBridge.getMIDletAccess().pauseApp();
        // The 100 ms lets a tick already under way finish before the index is sampled.
        Phone.pause(100);
        int paused = index(canvas);
        Phone.pause(1000);
        // pauseApp must stop the timer: a second later the index is the same.
        assertEquals(paused, index(canvas));
        MIDletBridge.getMIDletAccess().startApp();
        // startApp resumes playback from where it stopped.
        advanced(canvas, paused);
        Phone.command("Помощь");
        assertTrue(Phone.text(Phone.show("Помощь")).startsWith("Режим пословного прочтения:"));
        Phone.command("Назад");
        Phone.show(canvas);
        // Назад from the canvas returns to the book's chapter list, not to the chapter text.
        Phone.command("Назад");
        Phone.show("От Матфея");
        RecordStore settings = RecordStore.openRecordStore("settings.bin", false);
        byte[] record = settings.getRecord(settings.enumerateRecords(null, null, false).nextRecordId());
        settings.closeRecordStore();
        // Bytes 1 and 2 of the first settings record hold the delay high byte first: 209 is
        // 0x00D1, so record[1] is 0 and record[2] is 0xD1, whose & 0xFF undoes the sign of the
        // byte -47.
        assertEquals(209, (record[1] & 0xFF) << 8 | (record[2] & 0xFF));
    }

    /**
     * Fills the search form: the text, then the range's first and last book as indexes into the
     * two choice groups.
     */
    private static void search(String text, int from, int to) {
        Form form = (Form) Phone.show("Поиск по Библии:");
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(from, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(to, true);
    }

    @Test
    public void searchListsTheVersesAndOpensOne() {
        Phone.command("Искать");
        // With the range set from 10 to 9, the results are four verses of 2-е Иоанна 1, each
        // labelled book chapter:verse.
        search("колодец", 10, 9);
        Phone.command("Искать");
        assertArrayEquals(new String[] { "2-е Иоанна 1:1", "2-е Иоанна 1:4", "2-е Иоанна 1:5", "2-е Иоанна 1:7" },
                Phone.rows((List) Phone.show("Результаты поиска:")));
        // Opening a result shows the whole chapter from verse 1, not just the found verse.
        Phone.select(2);
        assertTrue(Phone.text(Phone.show("2-е Иоанна 1")).startsWith("1 Близкий сад зовёт луг."));
        // Искать on the opened chapter leads back to the same results list, and from there to the
        // search form again.
        Phone.command("Искать");
        Phone.show("Результаты поиска:");
        Phone.command("Искать");
        search("колодец", 0, 76);
        Phone.command("Искать");
        // Прервать at once: a search over all books ends in a fraction of a second
        Command stop = (Command) Phone.field(learner, "stopCommand");
        assertEquals("Прервать", stop.getLabel());
        List results = (List) Phone.field(learner, "resultList");
        // The stop command is sent straight to the results list, since Phone.command would wait
        // and the search could end before the label is found.
        Phone.display().commandAction(stop, results);
        Phone.show("Поиск прерван");
        Phone.command("Искать");
        search("", 0, 76);
        Phone.command("Искать");
        // An empty query gives no rows, and the same list object is shown for the results.
        assertEquals(0, ((List) Phone.show(results)).size());
    }

    /** Waits for question k; its form holds the fragment, then the books or the chapter field. */
    private static Form question(int k) {
        // The form is shown before its items are added, so the loop waits for the fragment and the
        // answer item.
        Form question = (Form) Phone.show("Вопрос #" + k + " из 15");
        while (question.size() < 2) {
            Phone.pause(20);
        }
        return question;
    }

    /**
     * questionBook indexes the book choice group and questionChapter is 0-based, so the typed
     * chapter adds 1; a wrong book is the next row wrapping round, e.g. row 3 of 4 becomes row 0,
     * and a wrong chapter is an empty field.
     */
    private void answer(Form question, boolean right) {
        int book = ((Integer) Phone.field(learner, "questionBook")).intValue();
        int chapter = ((Integer) Phone.field(learner, "questionChapter")).intValue() + 1;
        if (question.get(1) instanceof ChoiceGroup) {
            ChoiceGroup books = (ChoiceGroup) question.get(1);
            books.setSelectedIndex(right ? book : (book + 1) % books.size(), true);
        } else {
            ((TextField) question.get(1)).setString(right ? Integer.toString(chapter) : "");
        }
        Phone.command("Принять");
    }

    private static void startQuiz(int variant) {
        Phone.command("Тест");
        Phone.show("Варианты тестов:");
        Phone.select(variant);
    }

    /** Runs variant's quiz, answering its first questions wrong, and returns the results. */
    private String quiz(int variant, int wrong) {
        startQuiz(variant);
        for (int k = 1; k <= 15; k++) {
            // Questions 1 to wrong are answered wrongly and the rest rightly.
            answer(question(k), k > wrong);
        }
        return Phone.text(Phone.show("Результаты тестирования:"));
    }

    @Test
    public void quizOverSeveralBooksMarksTheBook() {
        startQuiz(0);
        Form question = question(1);
        ChoiceGroup books = (ChoiceGroup) question.get(1);
        // Variant 0 asks for the book among four choices.
        assertEquals(4, books.size());
        String book = books.getString(((Integer) Phone.field(learner, "questionBook")).intValue());
        int chapter = ((Integer) Phone.field(learner, "questionChapter")).intValue() + 1;
        String fragment = Phone.text(question);
        answer(question, false);
        // The error screen repeats book, a space, the chapter and the fragment, as one item's
        // label and text.
        assertEquals(book + " " + chapter + fragment, Phone.text(Phone.show("Ошибка:")));
        for (int k = 2; k <= 15; k++) {
            answer(question(k), true);
        }
        String results = Phone.text(Phone.show("Результаты тестирования:"));
        // With stores dropped, this is the only result, so its place in the honour list is 1.
        assertTrue(results, results.startsWith("Правильно:14\nОшибочно:1\n\nМесто в списке почета:\n1"));
        // Each missed entry is the book name and the chapter in three columns, e.g. chapter 5
        // becomes "  5".
        assertTrue(results, results.endsWith("книги и главы:\n" + book + String.format(" %3d\n", chapter)));
    }

    @Test
    public void quizOverOneBookTakesTheChapterAndListsMissedChaptersOnceInOrder() {
        startQuiz(2);
        // 0-based chapters 9, 2 and 9, that is chapters 10, 3 and 10, are forced into the first
        // three questions, which are answered wrongly.
        int[] missed = { 9, 2, 9 };
        for (int k = 1; k <= 15; k++) {
            Form question = question(k);
            assertTrue(question.get(1) instanceof TextField);
            if (k <= missed.length) {
                Phone.set(learner, "questionChapter", Integer.valueOf(missed[k - 1]));
            }
            // an empty chapter field counts wrong
            answer(question, k > missed.length);
        }
        String results = Phone.text(Phone.show("Результаты тестирования:"));
        assertTrue(results, results.startsWith("Правильно:12\nОшибочно:3\n"));
        // The missed chapter 10 appears once, and the list runs 3 before 10, not in the order they
        // were missed.
        assertTrue(results, results.endsWith("книги и главы:\nДеяния   3\nДеяния  10\n"));
    }

    @Test
    public void statisticsListsDrawsAndClearsTheResults() {
        quiz(2, 0);
        Phone.command("Назад");
        // The second quiz, 14 right against 15, takes second place.
        assertTrue(quiz(2, 1).contains("Место в списке почета:\n2"));
        Phone.command("Статистика");
        String rows = Phone.text(Phone.show("2 запись(-ей):"));
        // Each row is a stamp of digits, dots, spaces and colons followed by right/wrong, here
        // 15/0 before 14/1.
        assertTrue(rows, rows.matches("[\\d. :]+ 15/0\n[\\d. :]+ 14/1\n"));
        Phone.command("График");
        Phone.show("Динамика изучения");
        Phone.command("Очистить");
        Phone.show("Очистка статистики");
        // Нет leaves the statistics and returns to the chart; Да below clears them and returns to
        // the start screen.
        Phone.command("Нет");
        Phone.show("Динамика изучения");
        Phone.command("Очистить");
        Phone.show("Очистка статистики");
        Phone.command("Да");
        Phone.show("Разделы Библии");
        Phone.command("Тест");
        Phone.show("Варианты тестов:");
        Phone.command("Статистика");
        Phone.show("0 запись(-ей):");
    }

    @Test
    public void settingsKeepAChangedLanguageForTheNextStart() {
        Phone.command("Настройки");
        Phone.show("Настройки:");
        // Leaving settings with nothing changed goes straight back, with no notice.
        Phone.command("Оглавление");
        Phone.show("Разделы Библии");
        Phone.command("Настройки");
        ((ChoiceGroup) ((Form) Phone.show("Настройки:")).get(0)).setSelectedIndex(1, true);
        Phone.command("Оглавление");
        Phone.show("Изменения сохранены");
        Phone.command("Выход");
        // Starting without fresh keeps the record stores, so the saved language must survive.
        Phone.start(false);
        Phone.show("Розділи Біблії");
        // Every label turns Ukrainian except Настройки, which stays as it was.
        assertEquals("Допомога;Тест;Шукати;Настройки;Вихід;", Phone.commands());
    }

    @Test
    public void helpAndAboutShowTheTextAndVersion() {
        Phone.command("Помощь");
        assertTrue(Phone.text(Phone.show("Помощь")).indexOf("чтение и изучение Библии.") > 0);
        Phone.command("О программе");
        // The about form is found through its field; its text opens with the version line.
        assertTrue(Phone.text(Phone.show((Displayable) Phone.field(learner, "aboutForm"))).startsWith("версия: 1.2.7"));
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.command("Выход");
        long end = System.currentTimeMillis() + 10000;
        // Once the MIDlet ends, the host's Launcher becomes the current MIDlet; the wait fails
        // after ten seconds.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher)) {
            assertTrue(System.currentTimeMillis() < end);
            Phone.pause(20);
        }
    }
}
