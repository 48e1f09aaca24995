/*
 * Reads, searches and quizzes on scripture text stored as resource files, where each chapter is
 * "/rsv/<n>.txt" holding a 4-byte length followed by single-byte codes that BookData's charTable
 * turns into characters. The list screens lead from the two testaments to their books and then to
 * chapters, and a chapter opens either whole on a form or word by word on the TimingCanvas.
 * commandAction is the one dispatcher for every screen and shares the selection state (listLevel,
 * selectedBook, shownBook, chapterFileBase) across these steps. Search runs on a separate thread
 * through searchText and stops when the volatile searchInterrupted flag is set. The quiz draws
 * random fragments, counts answers and keeps the best 100 results per book selection in record
 * stores named "results<id>.bin", which also feed a time graph, while interface language and word
 * delay persist in "settings.bin".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Learner extends MIDlet implements CommandListener {
// Work Mode:
// section: testaments available: 1 - New Testament; 2 - Old Testament; 3 - both
	private int section = 3;
	/**
	 * Loaded from the first byte of the settings record; the constructor picks every label by it
	 * once, so a later change shows only after a restart, as settingsSavedForm says.
	 */
	private boolean ukrainian = false;
	/**
	 * Replaced by a new List in each show*Menu method, so commandAction always reads this field
	 * rather than a reference kept earlier.
	 */
	private List sectionList = null;
	// Displayed list: 0 - sections; 1 - New Testament books; 2 - Old Testament books
	private int listLevel = 0;
	/**
	 * Created on the first loadChapters and then resized in place, so its ticker and commands are
	 * set only once.
	 */
	private List chapterList = null;
	private Form fragmentForm = null;

// Forms and text items:
	private Form aboutForm, helpForm, helpTextForm;
	private Form settingsForm, settingsSavedForm;
	private Form waitForm = null;

	private ChoiceGroup languageGroup = null;

// From SearchForm:	
	private Form searchForm;
	private ChoiceGroup fromBookGroup, toBookGroup, letterCaseGroup;
	private TextField searchField;
	private List resultList;
	/**
	 * Written on the UI thread (Stop, a new search, picking a result) and read by the search
	 * thread before each chapter; volatile so the search thread sees the change.
	 */
	private volatile boolean searchInterrupted;
// Index of the currently selected book:
	private int selectedBook;

// From QuizForm: 	
	private AnswerLoader questionThread = null;

	// Chapter Count of the currently selected book:
	private int chapterCount = 0;
	// Index in "/rsv/<n>.txt" resource of the 1st chapter of the currently
	// selected book:
	private int chapterFileBase = 0;

	// Language index when the settings form was opened:
	private int savedLanguage = 0;

// Commands:
	// Exit:
	private Command exitCommand;
	// Back:
	private Command backCommand;
	// Next/Forward button:
	private Command forwardCommand;
	// About Command:
	private Command aboutCommand;
	// Show search form:
	private Command searchCommand;
	// Stop search process:
	private Command stopCommand;
	// Show Menu:
	private Command menuCommand;
	// Help Command:
	private Command helpCommand;
	// Display whole chapter / word-by-word:
	private Command allChaptersCommand;
	private Command wordByWordCommand;
	// Settings Command:
	private Command settingsCommand;

// Words Canvas:
	private TimingCanvas wordCanvas;

// Book Data:
	private BookData bookData;
	
	private boolean quizPaused = false;
	/**
	 * True while the word canvas is on screen; startApp resumes the canvas and pauseApp, Menu,
	 * Help, About and Back stop its timer only while this is set.
	 */
	private boolean wordCanvasOpen = false;

	// Best results: time, correct and wrong answer counts
	private int statCount = 100;
	/**
	 * Parallel arrays kept sorted by addStatistic: more correct answers first, newer time first on
	 * ties; a value of -1 marks an empty slot.
	 */
	private long[] statTimes = new long[statCount];
	private int[] statCorrect = new int[statCount];
	private int[] statWrong = new int[statCount];

	// Timer for showing next question:
	private java.util.Timer scheduler = null;

	// Variables for statistic:
	// Questions to be generated:
	private int questionTotal = 15;
	// Questions generation number:
	private int questionNumber;
	/**
	 * Reset when a test starts and written to the results store by saveStatistic when the last
	 * question is answered.
	 */
	private int correctCount, wrongCount;

	private Command testCommand;
	private Command acceptCommand, yesCommand, noCommand;
	private Command clearCommand, statsCommand, graphCommand;

	/**
	 * Created on the first test start and reused by later tests, with its items and title reset
	 * each time.
	 */
	private Form questionForm = null;
	private List testVariantList = null;

	/**
	 * Holds the names of books firstBookIndex..lastBookIndex in order, so choice i stands for book
	 * firstBookIndex + i.
	 */
	private ChoiceGroup answerGroup = null;

	// Currently displayed question text:
	private String questionText = null;
	/**
	 * Both stay -1 until the first question; questionChapter is zero-based, the user types it
	 * one-based.
	 */
	private int questionBook = -1, questionChapter = -1;

	private Form resultForm = null;
	private List missedList = null;
	private Form statsForm = null, clearStatsForm = null;
	private Form errorForm = null;
	private TextField chapterField;

	//Test variant indices
	private int firstBookIndex, lastBookIndex;

	//Id of the file with test variant statictic
	private int statsFileId;

	// Graph:
	private Form graphForm = null;
	private Graphics graphics = null;
	private Image graphImage = null;
	private ImageItem graphItem = null;

	/**
	 * Screen that Back from the search form or the help form returns to; when null those paths
	 * rebuild and show the section list.
	 */
	private Displayable returnScreen = null;

	// Flag used for ignoring user's click on the 2nd variant
	// while we are still processing the 1st one:
	private boolean answerLocked = false;
	// Delay between words in ms, passed to the reading canvas and kept in the settings store:
	private int wordDelay = 220;

	/**
	 * -1 means no book is open yet, which makes showChaptersOrWords show the chapter list first.
	 * loadChapters stores the absolute book index here, while the chapter-select and search-result
	 * paths store the index within the current testament list, which showFragment passes to
	 * sectionList.getString.
	 */
	private int shownBook = -1;

	/**
	 * Builds a fresh two-item list (New Testament at 0, Old Testament at 1) and resets listLevel
	 * to 0, so the selection handlers read the index as a testament; the caller still has to make
	 * it current.
	 */
	private void showSectionMenu() {
		if (ukrainian) {
			sectionList = new List("Розділи Біблії", Choice.IMPLICIT);
			sectionList.append("Новий Заповіт", null);
			sectionList.append("Старий Заповіт", null);
			sectionList
					.setTicker(new Ticker(
							"Виберіть розділ Біблії с котрим ви бажаєте працювати або пункт меню 'Тест' для тестування знання Писання..."));
		} else {
			sectionList = new List("Разделы Библии", Choice.IMPLICIT);
			sectionList.append("Новый Завет", null);
			sectionList.append("Ветхий Завет", null);
			sectionList
					.setTicker(new Ticker(
							"Выберите раздел Библии с которым вы желаете работать или пункт меню 'Тест' для тестирования знания Писания..."));
		}
		listLevel = 0;
		sectionList.addCommand(exitCommand);
		sectionList.addCommand(helpCommand);
		sectionList.addCommand(testCommand);
		sectionList.addCommand(searchCommand);
		sectionList.addCommand(settingsCommand);
		sectionList.setCommandListener(this);
	}

	/**
	 * Reads the three-byte record [language, delay high byte, delay low byte]; when several
	 * records exist the last one enumerated wins, and when there are none the defaults built from
	 * the current fields stay.
	 */
	private void loadSettings() {
		// Default matches the current state, Russian plus the current delay, so an empty store
		// leaves both fields as they are.
		byte[] data = { 0, (byte) (wordDelay >> 8), (byte) wordDelay };
		RecordStore settingsStore = null;
		try {
			// An open failure is swallowed; settingsStore stays null and the whole block below is
			// skipped, keeping the field values.
			settingsStore = RecordStore.openRecordStore("settings.bin", true);
		} catch (Exception ze) {
		}

		if (settingsStore != null) {
			try {
				RecordEnumeration allRecords = settingsStore.enumerateRecords(null,
						null, false);
				while (allRecords.hasNextElement()) {
					data = settingsStore.getRecord(allRecords.nextRecordId());
				}
			} catch (Exception ze) {
			}
			try {
				settingsStore.closeRecordStore();
			} catch (Exception ze) {
			}
			ukrainian = (data[0] == 1);
			// The low byte is signed, so a negative value is lifted by 256. Example: 220 is stored
			// as 0x00, 0xDC; 0xDC reads back as -36, and 256 - 36 + (0 << 8) = 220.
			wordDelay = (data[2] >= 0 ? data[2] : (256 + data[2]))
					+ (data[1] << 8);
			// Out-of-range delays are replaced rather than clamped to the edge: below 40 becomes
			// 200 and above 500 becomes 240.
			if (wordDelay < 40)
				wordDelay = 200;
			if (wordDelay > 500)
				wordDelay = 240;
		}
	}

	/**
	 * Replaces the store with a single record holding the language picked in languageGroup and the
	 * current wordDelay, then calls loadSettings so the fields match what was written, including
	 * the delay range check.
	 */
	private void saveSettings() {
		byte[] data = { 0, 0, 0 };
		data[0] = (byte) languageGroup.getSelectedIndex();
		RecordStore settingsStore = null;
		try {
			settingsStore = RecordStore.openRecordStore("settings.bin", true);
			RecordEnumeration allRecords = settingsStore.enumerateRecords(null,
					null, false);
			// Deleting every old record first leaves exactly one record, the one loadSettings will
			// read last.
			while (allRecords.hasNextElement()) {
				settingsStore.deleteRecord(allRecords.nextRecordId());
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				// High byte first, the same layout loadSettings reads back.
				data[1] = (byte) (wordDelay >> 8);
				data[2] = (byte) wordDelay;
				dos.writeByte(data[0]);
				dos.writeByte(data[1]);
				dos.writeByte(data[2]);
			} catch (IOException e) {
			}
			byte[] rec = baos.toByteArray();
			baos.close();
			settingsStore.addRecord(rec, 0, rec.length);
			settingsStore.closeRecordStore();
		} catch (Exception ze) {
			// An open store is closed.
			if (settingsStore != null) {
				try {
					settingsStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		loadSettings();
	}

	/**
	 * Lists books 0..26 so the list index is already the absolute book index (listLevel 1). When
	 * both testaments are available only Back leads out, since the section list carries Exit,
	 * Help, Test and Settings.
	 */
	private void showNewTestamentMenu() {
		if (ukrainian) {
			sectionList = new List("Новий Заповіт", Choice.IMPLICIT);
		} else {
			sectionList = new List("Новый Завет", Choice.IMPLICIT);
		}
		for (int i = 0; i < 27; i++) {
			sectionList.append(bookNames[i], null);
		}
		listLevel = 1;
		if (ukrainian) {
			sectionList
					.setTicker(new Ticker(
							"Виберіть книгу з якою ви бажаєте працювати..."));
		} else {
			sectionList
					.setTicker(new Ticker(
							"Выберите книгу с которой вы желаете работать..."));
		}
		if (section != 3) {
			sectionList.addCommand(helpCommand);
			sectionList.addCommand(testCommand);
			sectionList.addCommand(settingsCommand);
			sectionList.addCommand(exitCommand);
		} else {
			sectionList.addCommand(backCommand);
		}
		sectionList.addCommand(searchCommand);
		sectionList.setCommandListener(this);
	}

	private void showOldTestamentMenu() {
		if (ukrainian) {
			sectionList = new List("Старий Заповіт", Choice.IMPLICIT);
		} else {
			sectionList = new List("Ветхий Завет", Choice.IMPLICIT);
		}
		// Old Testament books start at index 27 and run to the end of bookNames; listLevel 2 tells
		// the selection handlers to add 27 back.
		for (int i = 27; i < bookNames.length; i++) {
			sectionList.append(bookNames[i], null);
		}
		listLevel = 2;
		if (ukrainian) {
			sectionList
					.setTicker(new Ticker(
							"Виберіть книгу з якою ви бажаєте працювати..."));
		} else {
			sectionList
					.setTicker(new Ticker(
							"Выберите книгу с которой вы желаете работать..."));
		}
		if (section != 3) {
			sectionList.addCommand(helpCommand);
			sectionList.addCommand(testCommand);
			sectionList.addCommand(exitCommand);
		} else {
			sectionList.addCommand(backCommand);
		}
		sectionList.addCommand(searchCommand);
		sectionList.setCommandListener(this);
	}

	// Russian book names:
	private static final String[] ruBookNames = { "От Матфея", "От Марка",
			"От Луки", "От Иоанна", "Деяния", "Иакова", "1-е Петра",
			"2-е Петра", "1-е Иоанна", "2-е Иоанна", "3-е Иоанна", "Иуда",
			"К Римлянам", "1-е Коринфянам", "2-е Коринфянам", "К Галатам",
			"К Ефесянам", "К Филиппийцам", "К Колоссянам",
			"1-е Фессалоникийцам", "2-е Фессалоникийцам", "1-е Тимофею",
			"2-е Тимофею", "К Титу", "К Филимону", "К Евреям", "Откровение",
			"Бытие", "Исход", "Левит", "Числа", "Второзаконие",
			"Иисус Навин", "Книга_Судей", "Руфь", "1-я Царств", "2-я Царств",
			"3-я Царств", "4-я Царств", "1-я Паралипоменон",
			"2-я Паралипоменон", "Ездра", "Неемия", "2 кн. Ездры", "Товит",
			"Иудифь", "Есфирь", "Иов", "Псалтирь", "Притчи", "Екклесиаст",
			"Песни Песней", "Премудрость Соломона", "Сирах", "Исаия",
			"Иеремия", "Плач Иеремии", "Послание Иеремии", "Варух",
			"Иезекииль", "Даниил", "Осия", "Иоиль", "Амос", "Авдий",
			"Иона", "Михей", "Наум", "Аввакум", "Софония", "Аггей",
			"Захария", "Малахия", "1 кн. Маккавейская", "2 кн. Маккавейская",
			"3 кн. Маккавейская", "3 кн. Ездры",
	};

	// Ukrainian book names:
	private static final String[] ukBookNames = { "Від Матвія", "Від Марка",
			"Від Луки", "Від Івана", "Дії", "Якова", "1-е Петра", "2-е Петра",
			"1-е Івана", "2-е Івана", "3-е Івана", "Юди", "До Римлян",
			"1-е коринфян", "2-е коринфян", "До галатів", "До ефесян",
			"До филип'ян", "До колосян", "1-е до солунян", "2-е до солунян",
			"1-е Тимофію", "2-е Тимофію", "До Тита", "До Филимона",
			"До евреїв", "Об'явлення", "Бытие", "Исход", "Левит", "Числа",
			"Второзаконие", "Иисус Навин", "Книга_Судей", "Руфь", "1-я Царств",
			"2-я Царств", "3-я Царств", "4-я Царств", "1-я Паралипоменон",
			"2-я Паралипоменон", "Ездра", "Неемия", "2 кн. Ездры", "Товит",
			"Иудифь", "Есфирь", "Иов", "Псалтирь", "Притчи", "Екклесиаст",
			"Песни Песней", "Премудрость Соломона", "Сирах", "Исаия",
			"Иеремия", "Плач Иеремии", "Послание Иеремии", "Варух",
			"Иезекииль", "Даниил", "Осия", "Иоиль", "Амос", "Авдий",
			"Иона", "Михей", "Наум", "Аввакум", "Софония", "Аггей",
			"Захария", "Малахия", "1 кн. Маккавейская", "2 кн. Маккавейская",
			"3 кн. Маккавейская", "3 кн. Ездры",
	};

	/**
	 * Points at one of the two name tables, chosen once in the constructor; indices 0..26 are New
	 * Testament books and 27 onward Old Testament books, the same indices passed to
	 * BookData.codeLength and codeOffset.
	 */
	private static String[] bookNames = null;

	/* initialize the application state: add commands and text items */
	public Learner() {
		// Settings must be read first: ukrainian selects every label below and wordDelay is handed
		// to the TimingCanvas at the end.
		loadSettings();
		if (ukrainian) {
			bookNames = ukBookNames;
		} else {
			bookNames = ruBookNames;
		}
		// One Timer serves every quiz task (show question, show answer, advance), and a
		// java.util.Timer runs its tasks one after another on a single background thread.
		scheduler = new java.util.Timer();
		if (ukrainian) {
			// The command types differ (Test and Accept are BACK, Word-by-word is OK), which only
			// changes where the device places them; commandAction matches commands by identity.
			exitCommand = new Command("Вихід", Command.ITEM, 2);
			menuCommand = new Command("Зміст", Command.ITEM, 1);
			aboutCommand = new Command("Про програму", Command.ITEM, 2);
			backCommand = new Command("Назад", Command.BACK, 1);
			forwardCommand = new Command("Вперед", Command.ITEM, 1);
			helpCommand = new Command("Допомога", Command.ITEM, 1);
			testCommand = new Command("Тест", Command.BACK, 1);
			wordByWordCommand = new Command("Послівно", Command.OK, 1);
			allChaptersCommand = new Command("Вся глава", Command.ITEM, 1);
			searchCommand = new Command("Шукати", Command.ITEM, 1);
			stopCommand = new Command("Перервати", Command.EXIT, 1);
			graphCommand = new Command("Графік", Command.ITEM, 1);
			acceptCommand = new Command("Прийняти", Command.BACK, 1);
			statsCommand = new Command("Статистика", Command.OK, 1);
			clearCommand = new Command("Очистити", Command.ITEM, 1);
			yesCommand = new Command("Так", Command.ITEM, 1);
			noCommand = new Command("Ні", Command.BACK, 1);
			settingsCommand = new Command("Настройки", Command.ITEM, 1);
		} else {
			exitCommand = new Command("Выход", Command.ITEM, 2);
			menuCommand = new Command("Оглавление", Command.ITEM, 1);
			aboutCommand = new Command("О программе", Command.ITEM, 2);
			backCommand = new Command("Назад", Command.BACK, 1);
			forwardCommand = new Command("Вперёд", Command.ITEM, 1);
			helpCommand = new Command("Помощь", Command.ITEM, 1);
			testCommand = new Command("Тест", Command.BACK, 1);
			wordByWordCommand = new Command("Пословно", Command.OK, 1);
			allChaptersCommand = new Command("Вся глава", Command.ITEM, 1);
			searchCommand = new Command("Искать", Command.ITEM, 1);
			stopCommand = new Command("Прервать", Command.EXIT, 1);
			graphCommand = new Command("График", Command.ITEM, 1);
			acceptCommand = new Command("Принять", Command.BACK, 1);
			statsCommand = new Command("Статистика", Command.OK, 1);
			clearCommand = new Command("Очистить", Command.ITEM, 1);
			yesCommand = new Command("Да", Command.ITEM, 1);
			noCommand = new Command("Нет", Command.BACK, 1);
			settingsCommand = new Command("Настройки", Command.ITEM, 1);

		}

		// Picks the first screen from section: a single testament opens its book list directly,
		// both testaments open the two-item section list.
		if (section == 1) {
			showNewTestamentMenu();
		} else if (section == 2) {
			showOldTestamentMenu();
		} else {
			showSectionMenu();
		}

		if (ukrainian) {
			waitForm = new Form("Чекайте");
			StringItem item = new StringItem(null,
					"...генерування питання...");
			item.setLayout(Item.LAYOUT_CENTER);
			waitForm.append(item);
			waitForm.setTicker(new Ticker(
					"Чекайте - йде генерування наступного питання"));
		} else {
			waitForm = new Form("Подождите");
			StringItem item = new StringItem(null,
					"...подготовка вопроса...");
			item.setLayout(Item.LAYOUT_CENTER);
			waitForm.append(item);
			waitForm.setTicker(new Ticker(
					"Подождите - идет подготовка следующего вопроса"));
		}
		waitForm.setCommandListener(this);

		// The settings form is built with Russian labels in either language; its only choice
		// becomes the first settings byte through saveSettings.
		settingsForm = new Form("Настройки:");
		languageGroup = new ChoiceGroup("Язык интерфейса:",
				ChoiceGroup.POPUP);
		languageGroup.append("Русский", null);
		languageGroup.append("Украинский", null);
		// The selection mirrors the stored flag, so comparing it with savedLanguage later tells
		// whether the user changed it.
		if (ukrainian) {
			languageGroup.setSelectedIndex(1, true);
		} else {
			languageGroup.setSelectedIndex(0, true);
		}
		settingsForm.append(languageGroup);
		settingsForm.addCommand(menuCommand);
		settingsForm.setCommandListener(this);

		settingsSavedForm = new Form("Изменения сохранены");
		settingsSavedForm
				.append(new StringItem(
						null,
						"Новые изменения вступят в силу после перезагрузки программы"));
		settingsSavedForm.addCommand(menuCommand);
		settingsSavedForm.addCommand(exitCommand);
		settingsSavedForm.addCommand(menuCommand);
		settingsSavedForm.setCommandListener(this);

		// Search Form:
		if (ukrainian) {
			searchForm = new Form("Пошук по Біблії:");
			fromBookGroup = new ChoiceGroup("з:", Choice.POPUP);
			toBookGroup = new ChoiceGroup("по:", Choice.POPUP);
		} else {
			searchForm = new Form("Поиск по Библии:");
			fromBookGroup = new ChoiceGroup("с:", Choice.POPUP);
			toBookGroup = new ChoiceGroup("до:", Choice.POPUP);
		}
		searchForm.addCommand(searchCommand);
		searchForm.addCommand(backCommand);
		searchForm.setCommandListener(this);
		// At most 100 characters; searchText reads it again to build the ticker text during and
		// after the search.
		searchField = new TextField("", "", 100, TextField.NON_PREDICTIVE);
		searchForm.append(searchField);
		// The book pickers list the books the section allows, and searchText uses their selected
		// indices directly as bookNames indices.
		if (section == 3) {
			for (int i = 0; i < bookNames.length; i++) {
				fromBookGroup.append(bookNames[i], null);
				toBookGroup.append(bookNames[i], null);
			}
		} else if (section == 1) {
			for (int i = 0; i < 27; i++) {
				fromBookGroup.append(bookNames[i], null);
				toBookGroup.append(bookNames[i], null);
			}
		} else if (section == 2) {
			for (int i = 27; i < 77; i++) {
				fromBookGroup.append(bookNames[i], null);
				toBookGroup.append(bookNames[i], null);
			}
		}
		fromBookGroup.setSelectedIndex(0, true);
		// The upper bound starts on index 26, the last New Testament book in the full list, so the
		// default range covers the New Testament.
		toBookGroup.setSelectedIndex(26, true);
		searchForm.append(fromBookGroup);
		searchForm.append(toBookGroup);
		letterCaseGroup = new ChoiceGroup("", Choice.MULTIPLE);
		if (ukrainian) {
			letterCaseGroup.append("Враховуючи висоту літер", null);
		} else {
			letterCaseGroup.append("С учётом высоты букв", null);
		}
		// Case-sensitive by default; unchecking it makes searchText fold both the query and the
		// chapter text to upper case.
		letterCaseGroup.setSelectedIndex(0, true);
		searchForm.append(letterCaseGroup);
		if (ukrainian) {
			resultList = new List("Результати:", Choice.IMPLICIT);
		} else {
			resultList = new List("Результаты:", Choice.IMPLICIT);
		}
		resultList.addCommand(searchCommand);
		resultList.addCommand(menuCommand);
		resultList.setCommandListener(this);

		if (ukrainian) {
			testVariantList = new List("Варіанти тестів:", Choice.IMPLICIT);
			testVariantList.append("Євангел_я", null);
			testVariantList.append("Євангелія та Дії", null);
			testVariantList.append("Дії апостолів", null);
			testVariantList.append("Послання ап.Павла", null);
			testVariantList.append("Новозавітні посл.", null);
			testVariantList.append("Об'явлення", null);
			testVariantList.append("Новий Запов_т", null);
			// The order of the appended variants must match the index switches in the Statistics
			// and test-start branches of commandAction, which turn each index into a book range
			// and a results store.
			if (section != 1) {
				testVariantList.append("П'ятикнижжя Мойсея", null);
				testVariantList.append("Кн. Псалмів", null);
				testVariantList.append("Пророка Ісаї", null);
				testVariantList.append("Пророка Єремії", null);
				testVariantList.append("Пророки Вар.-Мал.", null);
			}
		} else {
			testVariantList = new List("Варианты тестов:", Choice.IMPLICIT);
			if ((section & 1) == 1) {
				testVariantList.append("Евангелия", null);
				testVariantList.append("Евангелия и Деяния", null);
				testVariantList.append("Деяния", null);
				testVariantList.append("Послания ап.Павла", null);
				testVariantList.append("Новозаветные посл.", null);
				testVariantList.append("Откровение", null);
				testVariantList.append("Новый Завет", null);
			}
			if ((section & 2) == 2) {
				testVariantList.append("Пятикнижие Моисея", null);
				testVariantList.append("Псалтирь", null);
				testVariantList.append("Пророка Исаии", null);
				testVariantList.append("Пророка Иеремии", null);
				testVariantList.append("Пророки Вар.-Мал.", null);
			}
		}
		testVariantList.addCommand(backCommand);
		testVariantList.addCommand(statsCommand);
		testVariantList.setCommandListener(this);
		if (ukrainian) {
			resultForm = new Form("Результати тестування:");
		} else {
			resultForm = new Form("Результаты тестирования:");
		}
		resultForm.addCommand(backCommand);
		resultForm.addCommand(statsCommand);
		resultForm.setCommandListener(this);
		if (ukrainian) {
			missedList = new List(
					"Перечитайте наступні книжки та главы:", Choice.IMPLICIT);
		} else {
			missedList = new List(
					"Перечитайте следующие книги и главы:", Choice.IMPLICIT);
		}
		if (ukrainian) {
			answerGroup = new ChoiceGroup("варіанти відповіді:", Choice.EXCLUSIVE);
		} else {
			answerGroup = new ChoiceGroup("варианты ответа:", Choice.EXCLUSIVE);
		}
		// Up to three digits; used in place of answerGroup when the tested range holds one book
		// and the user must name the chapter.
		chapterField = new TextField("глава:", "", 3, TextField.NUMERIC);
		if (ukrainian) {
			statsForm = new Form("Статистика відповідей");
		} else {
			statsForm = new Form("Статистика ответов");
		}
		statsForm.addCommand(backCommand);
		statsForm.setCommandListener(this);
		if (ukrainian) {
			clearStatsForm = new Form("Очистка статистики");
			clearStatsForm
					.append("Ви впевнені що бажаєте очистити статистику? Всю інформацію буде знищено.");
		} else {
			clearStatsForm = new Form("Очистка статистики");
			clearStatsForm
					.append("Вы уверены что хотите очистить статистику? Вся информация будет уничтожена.");
		}
		clearStatsForm.addCommand(yesCommand);
		clearStatsForm.addCommand(noCommand);
		clearStatsForm.setCommandListener(this);

		aboutForm = new Form("Bible Learner");
		aboutForm.append(new StringItem("версия: ", "1.2.7"));
		aboutForm.append(new StringItem("автор: ", "Иван Петров\n"));
		aboutForm.append(new StringItem("сайт: ", "www.learner.example\n"));
		aboutForm.addCommand(menuCommand);
		aboutForm.setCommandListener(this);
		// Created only to ask whether the device reports pointer events, which picks the touch or
		// the key wording of the word-by-word help text.
		BlankCanvas blankCanvas = new BlankCanvas();
		if (ukrainian) {
			helpForm = new Form("Допомога");
			helpForm
					.append(new StringItem(
							null,
							"Bible Learner - читання та вивчення Біблії.\n\nПрограма підтримує три способу роботи з Біблією:\n"
									+ "1. Звичайне читання обраних глав.\n"
									+ "2. Автоматичне читання з регулюванням швидкості.\n"
									+ "3. Тестування знання Біблії.\n"
									+ "Також підтримується пошук по Біблії.\n"
									+ "\n\nРежим звичайного читання:\n"
									+ "Цей режим не відрізняється від більшості відомих способів читання текстів з мобільного. "
									+ "Відобрадається цілком увесь текст обраної глави. "
									+ "Переміщатися по тексту можно клавишами UP/DOWN.\n"
									+ "\n\nРежим автоматичного читання:\n"
									+ "В цьому режимі текст обраної глави відображається слово після слова з обраною швидкістью.\n"
									+ "Автоматичний режим підтримує 2 підрежима (підрежими перемикаються натисканням кнопки 'OK' (або '5')):\n"
									+ "підрежим ручного читання:\n"
									+ "* UP/DOWN - вперед/назад на 5%,\n"
									+ "* LEFT/RIGHT - вперед/назад послідовно.\n"
									+ "\nпідрежим автоматичного читання:\n"
									+ "* UP/DOWN адаптувати швидкість,\n"
									+ "* <- вернутися назад на 2.5sec,\n"
									+ "\n\nРежим тестування:\n"
									+ "В цьому режимі вам послідовно пропонуються 15 випадкових фрагментів з обраного вами набору книг, та пропонується вказати з якої книги ці фрагменти були взяті. "
									+ "Якщо у наборі тільки одна книга - ви повинні вказати з якої глави цієї книги взят вказаний фрагмент.\n"
									+ "Програма веде облік 100 кращих результатів тестування для кожної добірки книг книг. "
									+ "Ви можете продивитись результати по вказаної добірки вибравши меню 'Статистика'."));

			helpTextForm = new Form("Допомога");
			if (blankCanvas.hasPointerEvents()) {
				helpTextForm
						.append(new StringItem(
								null,
								"Режим автоматичного читання:\n"
										+ "В цьому режим_ текст обраної глави в_дображається слово п_сля слова з обраною швидк_стью.\n"
										+ "Автоматичний режим п_дтримує 2 п_дрежима (п_дрежими перемикаються натисканням кнопки 'OK' (або '5')):\n"
										+ "п_дрежим ручного читання:\n"
										+ "* UP/DOWN - вперед/назад на 5%,\n"
										+ "* LEFT/RIGHT - вперед/назад посл_довно.\n"
										+ "\nп_дрежим автоматичного читання:\n"
										+ "* UP/DOWN адаптувати швидк_сть,\n"
										+ "* <- вернутися назад на 2.5sec,\n"));
			} else {
				helpTextForm
						.append(new StringItem(
								null,
								"Режим автоматичного читання:\n"
										+ "В цьому режим_ текст обраної глави в_дображається слово п_сля слова з обраною швидк_стью.\n"
										+ "Автоматичний режим п_дтримує 2 п_дрежима (п_дрежими перемикаються натисканням кнопки 'OK' (або '5')):\n"
										+ "п_дрежим ручного читання:\n"
										+ "* UP/DOWN - вперед/назад на 5%,\n"
										+ "* LEFT/RIGHT - вперед/назад посл_довно.\n"
										+ "\nп_дрежим автоматичного читання:\n"
										+ "* UP/DOWN адаптувати швидк_сть,\n"
										+ "* <- вернутися назад на 2.5sec,\n"));
			}
		} else {
			helpForm = new Form("Помощь");
			helpForm
					.append(new StringItem(
							null,
							"Bible Learner - чтение и изучение Библии.\n\nПрограмма поддерживает три способа работы с Библией:\n"
									+ "1. Обычное чтение выбранных глав.\n"
									+ "2. Автоматическое прочтение с регулированием скорости.\n"
									+ "3. Тестирование знания Библии.\n"
									+ "Также поддерживается поиск по Библии.\n"
									+ "\n\nРежим обычного чтения:\n"
									+ "Данный режим не отличается от большинства известных способов чтения текстов на мобильном. "
									+ "Отображается целиком весь текст выбранной главы. "
									+ "Перемещаться по тексту можно клавишами UP/DOWN.\n"
									+ "\n\nРежим автоматического прочтения:\n"
									+ "В этом режиме текст выбранной главы отображается слово за словом с выбранной скоростью.\n"
									+ "Автоматический режим поддерживает 2 подрежима (подрежимы переключаются нажатием кнопки 'OK' или '5'):\n"
									+ "подрежим ручного чтения:\n"
									+ "* UP/DOWN - вперёд/назад на 5%,\n"
									+ "* LEFT/RIGHT - вперёд/назад последовательно.\n"
									+ "\nподрежим автоматического прочтения:\n"
									+ "* UP/DOWN адаптировать скорость,\n"
									+ "* <- вернуться назад на 2.5sec,\n"
									+ "\n\nРежим тестирования:\n"
									+ "В этом режиме вам последовательно предлагаются 15 случайных фрагментов из выбранного вами набора книг и предлагается указать из какой книги эти фрагменты были взяты. "
									+ "Если в наборе только одна книга - вы должны указать из какой главы этой книги взят указанный фрагмент.\n"
									+ "Программа ведёт учёт 100 лучших результатов тестирования для каждой подборки книг. "
									+ "Вы можете просмотреть результаты по указанной подборке выбрав меню 'Статистика'."));
			helpTextForm = new Form("Помощь");
			if (blankCanvas.hasPointerEvents()) {
				helpTextForm
						.append(new StringItem(
								null,
								"Режим пословного прочтения:\n"
										+ "В этом режиме текст выбранной главы отображается слово за словом.\n"
										+ "Данный режим поддерживает 2 подрежима (подрежимы переключаются нажатием в центре экрана):\n"
										+ "подрежим ручного чтения:\n"
										+ "* нажатие вверху/внизу экрана - перемотка вперёд/назад на 5%,\n"
										+ "* нажатие слева/справа - переход вперёд/назад на одно слово.\n"
										+ "\nподрежим автоматического чтения:\n"
										+ "* нажатие вверху/внизу экрана - ускорить/замедлить показ слов,\n"
										+ "* нажатие слева/справа - переход вперед/назад на 2.5sec,\n"));
			} else {
				helpTextForm
						.append(new StringItem(
								null,
								"Режим пословного прочтения:\n"
										+ "В этом режиме текст выбранной главы отображается слово за словом.\n"
										+ "Данный режим поддерживает 2 подрежима (подрежимы переключаются нажатием кнопки 'OK' или '5'):\n"
										+ "подрежим ручного чтения:\n"
										+ "* UP/DOWN - перемотка вперёд/назад на 5%,\n"
										+ "* LEFT/RIGHT - переход вперёд/назад на одно слово.\n"
										+ "\nподрежим автоматического чтения:\n"
										+ "* UP/DOWN адаптировать скорость,\n"
										+ "* LEFT/RIGHT - переход вперед/назад на 2.5sec,\n"));
			}
		}
		helpForm.addCommand(backCommand);
		helpForm.addCommand(aboutCommand);
		helpForm.setCommandListener(this);
		helpTextForm.addCommand(backCommand);
		helpTextForm.addCommand(aboutCommand);
		helpTextForm.setCommandListener(this);

		selectedBook = 0;
		if ((section & 1) == 1) {
			// BookData starts on the first chapter file of the first available testament: file 1
			// when New Testament books are present, otherwise file 261.
			bookData = new BookData("/rsv", "/rsv/1.txt");
		} else {
			bookData = new BookData("/rsv", "/rsv/261.txt");
		}
		// The canvas shares bookData, so showChaptersOrWords only has to reopen bookData on the
		// chosen chapter before showing the canvas.
		wordCanvas = new TimingCanvas(bookData, wordDelay);
		wordCanvas.addCommand(backCommand);
		wordCanvas.addCommand(helpCommand);
		wordCanvas.setCommandListener(this);

		quizPaused = false;

		if (ukrainian) {
			errorForm = new Form("Помилка:");
		} else {
			errorForm = new Form("Ошибка:");
		}
	}

	/* called to start the application */
	public void startApp() {
		// resume word-by-word reading if it was open
		if (wordCanvasOpen) {
			// Returning early keeps the canvas as the current screen instead of jumping back to
			// the section list.
			wordCanvas.resume();
			return;
		}
		// Shows whatever list sectionList holds at this moment, which after the constructor is the
		// menu chosen by section.
		Display.getDisplay(this).setCurrent(sectionList);
	}

	/* called when the application is minimized */
	public void pauseApp() {
		if (wordCanvasOpen) {
			// Stops the word timer while the application is paused; startApp's resume starts it
			// again.
			wordCanvas.cancelTimer();
		}
	}

	/* nothing to clean up on exit */
	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Sets shownBook to selectedBook (an absolute index), takes that book's chapter count and
	 * first chapter file from BookData, and makes chapterList hold exactly the labels
	 * 1..chapterCount.
	 */
	private void loadChapters() {
		shownBook = selectedBook;
		chapterCount = BookData.codeLength(shownBook);
		chapterFileBase = BookData.codeOffset(shownBook);
		if (chapterList != null) { // reuse the existing list
			// Reusing the list means trimming or growing it so labels stay 1..chapterCount.
			// Example: moving from a 28-chapter book to a 16-chapter one deletes the last 12
			// entries; the reverse appends "17" to "28".
			while (chapterCount < chapterList.size())
				chapterList.delete(chapterList.size() - 1);
			while (chapterCount > chapterList.size())
				chapterList.append(Integer.toString(chapterList.size() + 1),
						null);
			chapterList.setTitle(bookNames[shownBook]);
			// The first chapter is preselected each time, so the previous book's selection never
			// carries over.
			chapterList.setSelectedIndex(0, true);
		} else {
			chapterList = new List(bookNames[shownBook], Choice.IMPLICIT);
			for (int i = 0; i < chapterCount; i++) {
				chapterList.append(Integer.toString(i + 1), null);
			}
			if (ukrainian) {
				chapterList
						.setTicker(new Ticker(
								"Виберіть главу з якою ви бажаєте працювати..."));
			} else {
				chapterList
						.setTicker(new Ticker(
								"Выберите главу с которой вы желаете работать..."));
			}
			chapterList.addCommand(backCommand);
			chapterList.addCommand(searchCommand);
			chapterList.setCommandListener(this);
		}

	}

	/**
	 * Works in two steps: with no book shown it opens the chapter list; on the next call, when
	 * shownBook is set, it opens the selected chapter word by word.
	 */
	public void showChaptersOrWords() {
		if (shownBook == -1) {
			// No book chosen yet: show the chapter list of the selected book
			loadChapters();
			Display.getDisplay(this).setCurrent(chapterList);
			return;
		}
		// Open the selected chapter word by word:
		String chapterLabel = chapterList.getString(chapterList
				.getSelectedIndex());
		// The chapter file is chapterFileBase plus the chapter label minus one. Example: base 100
		// and label "3" open /rsv/102.txt.
		bookData.open(sectionList.getString(shownBook) + " "
				+ chapterLabel,
				"/rsv/"
						+ Integer.toString(chapterFileBase
								+ Integer.parseInt(chapterLabel) - 1) + ".txt");
		// The flag is set before the canvas is shown so that startApp and pauseApp resume and stop
		// it from now on.
		wordCanvasOpen = true;
		Display.getDisplay(this).setCurrent(wordCanvas);
	}

	/**
	 * Picks a book within the tested range and a chapter in it, then cuts a fragment of a little
	 * over 200 decoded characters starting at a verse boundary in that chapter file; the results
	 * land in questionBook, questionChapter and questionText.
	 */
	public void generateNewQuestion() {
		String fragment;
		// The value drawn over answerGroup.size() choices is offset by firstBookIndex, the same
		// offset the Accept branch of commandAction subtracts when it checks the answer.
		questionBook = bookData.randomBelow(answerGroup.size()) + firstBookIndex;
		questionChapter = bookData.randomBelow(BookData
				.codeLength(questionBook));
		int questionBase = BookData.codeOffset(questionBook);
		fragment = "";
		DataInputStream rsvText = new DataInputStream(getClass()
				.getResourceAsStream(
						"/rsv/"
								+ Integer.toString(questionBase + questionChapter)
								+ ".txt"));
		int chapterSize = 0;
		try {
			// Each chapter resource starts with a 4-byte big-endian length, read by
			// DataInputStream.readInt, followed by that many code bytes; on a read failure the
			// size stays 0.
			chapterSize = rsvText.readInt();
		} catch (IOException e) {
		}
		byte[] chapterBytes = new byte[chapterSize];
		try {
			rsvText.readFully(chapterBytes, 0, chapterSize);
			rsvText.close();
		} catch (IOException e) {
		}
		// Steps back from a random byte to the nearest byte in 0x30..0x39, taken as part of a
		// verse number, so the fragment starts at a verse; at index 0 the scan stops anyway.
		int startIndex = bookData.randomBelow(chapterSize);
		while (startIndex > 0 && (chapterBytes[startIndex] > 0x39 || chapterBytes[startIndex] < 0x30)) {
			// step back to the nearest digit (a verse number)
			startIndex--;
		}
		int correctedStartIndex = startIndex;
		char decodedChar;
		// Decodes byte by byte through charTable, stopping at the end of the chapter data if no
		// end rule fires first.
		while (correctedStartIndex < chapterSize) {
			// Bytes are signed: negative values map into the upper half
			// of the character table
			if (chapterBytes[correctedStartIndex] >= 0)
				decodedChar = bookData.charTable.charAt(chapterBytes[correctedStartIndex]);
			else
				decodedChar = bookData.charTable
						.charAt(256 + chapterBytes[correctedStartIndex]);
			correctedStartIndex++;
			// Line breaks and digits are dropped so verse numbers never appear in the question;
			// once the fragment is past 200 characters such a character ends it.
			if (decodedChar == '\r' || decodedChar == '\n'
					|| (decodedChar >= '0' && decodedChar <= '9')) {
				if (fragment.length() > 200)
					break;
				else
					continue;
			}
			// Leading spaces are skipped so the fragment starts on a visible character.
			if (fragment.length() == 0 && decodedChar == ' ')
				continue;
			fragment += decodedChar;
			// Past 200 characters the fragment ends at the first sentence mark, kept as its last
			// character, or at the first space, where "..." is added. Example: at 201 characters a
			// space gives the text, that space and "...".
			if (fragment.length() > 200) {
				if (decodedChar == '.' || decodedChar == '?'
						|| decodedChar == '!')
					break;
				if (decodedChar == ' ') {
					fragment += "...";
					break;
				}
			}
		}
		questionText = fragment;
	}
	
	// Adds a new statistical record and returns its position:
	public int addStatistic(long recordTime, int recordCorrect, int recordWrong) {
		// Walks the sorted slots to the first one holding a worse result, moves that slot and
		// everything after it down by one (the last slot falls off) and writes the new result
		// there. Worse means fewer correct answers, or as many correct answers with an older time;
		// the wrong count plays no part in the order.
		int pos;
		for (pos = 0; pos < statCount; pos++) {
			// Empty slots hold -1 correct answers, so they always count as worse. Example: with
			// (12 correct, time 500) and (10, time 300) stored, a new (10, time 400) passes slot 0
			// because 12 > 10 and takes slot 1 because 300 < 400, pushing (10, 300) to slot 2.
			if (statCorrect[pos] >= recordCorrect
					&& (statCorrect[pos] != recordCorrect
							|| statTimes[pos] >= recordTime))
				continue;
			for (int pos2 = statCount - 1; pos2 > pos; pos2--) {
				statTimes[pos2] = statTimes[pos2 - 1];
				statCorrect[pos2] = statCorrect[pos2 - 1];
				statWrong[pos2] = statWrong[pos2 - 1];
			}
			statTimes[pos] = recordTime;
			statCorrect[pos] = recordCorrect;
			statWrong[pos] = recordWrong;
			break;
		}
		// A result below all stored ones is not stored and has no place:
		return pos < statCount ? pos : -1;
	}

	// Merges the stored results with the current one, saves them and
	// returns the position of the current result:
	public int saveStatistic() {
		// Clears the arrays and statsForm, rebuilds the ranking from every record in the variant's
		// store, inserts the current correctCount and wrongCount with the current time, rewrites
		// the store from the filled slots in rank order and lists them; statsFileId must already
		// name the selected variant.
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		byte[] rec;
		int pos = -1;
		statsForm.deleteAll();
		// Marking every slot -1 makes addStatistic fill from the top, and only real results are
		// written back or shown.
		for (int i = 0; i < statCount; i++) {
			statTimes[i] = -1;
			statCorrect[i] = -1;
			statWrong[i] = -1;
		}
		RecordStore resultStore = null;
		try {
			resultStore = RecordStore.openRecordStore("results"
					+ Integer.toString(statsFileId) + ".bin", true);
			RecordEnumeration allRecords = resultStore.enumerateRecords(null,
					null, false);
			long r;
			int c1, c2;
			while (allRecords.hasNextElement()) {
				rec = resultStore.getRecord(allRecords.nextRecordId());
				ByteArrayInputStream bais = new ByteArrayInputStream(rec);
				DataInputStream dis = new DataInputStream(bais);
				// A record that fails to parse is skipped; the others still load.
				try {					
						r = dis.readLong();
						c1 = dis.readInt();
						c2 = dis.readInt();
						addStatistic(r, c1, c2);
						dis.close();
						bais.close();
				} catch (IOException ie) {
				}
			}
			// The store is closed and reopened, then every old record is deleted; only the merged
			// ranking is written back, so the store never keeps more than 100 records after this.
			resultStore.closeRecordStore();
			resultStore = RecordStore.openRecordStore("results"
					+ Integer.toString(statsFileId) + ".bin", true);
			allRecords = resultStore.enumerateRecords(null, null, false);
			while (allRecords.hasNextElement()) {
				resultStore.deleteRecord(allRecords.nextRecordId());
			}
			// The current result goes in after the stored ones are loaded, so the returned slot is
			// its rank among all kept results; -1 means it did not make the 100.
			pos = addStatistic(new Date().getTime(), correctCount, wrongCount);
			for (int i = 0; i < statCount; i++) {
				if (statTimes[i] != -1) {
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					try {
						// Record layout: 8-byte time, 4-byte correct count, 4-byte wrong count,
						// the same layout read above and in loadStatistic.
						dos.writeLong(statTimes[i]);
						dos.writeInt(statCorrect[i]);
						dos.writeInt(statWrong[i]);
						dos.close();
					} catch (IOException e) {
					}
					rec = baos.toByteArray();
					baos.close();
					resultStore.addRecord(rec, 0, rec.length);
				}
			}
			if (ukrainian) {
				// The title shows how many records the store now holds.
				statsForm.setTitle(Integer.toString(resultStore.getNumRecords())
						+ " запис(-ів):");
			} else {
				statsForm.setTitle(Integer.toString(resultStore.getNumRecords())
						+ " запись(-ей):");
			}
			resultStore.closeRecordStore();
		} catch (Exception ze) {
			// Nothing was saved, so no place is shown; an open store is closed.
			pos = -1;
			if (resultStore != null) {
				try {
					resultStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		// Each filled slot becomes a line "D.M.YYYY H:M correct/wrong" with no zero padding;
		// Calendar.MONTH is zero-based, hence the +1. Example: day 5, month 3, 9:07, 12 right and
		// 3 wrong print as "5.3.<year> 9:7 12/3".
		for (int i = 0; i < statCount; i++) {
			if (statTimes[i] != -1) {
				Calendar rightNow = Calendar.getInstance();
				rightNow.setTime(new Date(statTimes[i]));
				statsForm.append(rightNow.get(Calendar.DAY_OF_MONTH) + "."
						+ (rightNow.get(Calendar.MONTH) + 1) + "."
						+ rightNow.get(Calendar.YEAR) + " "
						+ rightNow.get(Calendar.HOUR_OF_DAY) + ":"
						+ rightNow.get(Calendar.MINUTE) + " "
						+ Integer.toString(statCorrect[i]) + "/"
						+ Integer.toString(statWrong[i]) + "\n");
			}
		}
		return pos;
	}

	/**
	 * Does the ranking and listing of saveStatistic without writing anything; used when the
	 * statistics of a chosen variant are opened.
	 */
	public void loadStatistic() {
		statsForm.deleteAll();
		for (int i = 0; i < statCount; i++) {
			statTimes[i] = -1;
			statCorrect[i] = -1;
			statWrong[i] = -1;
		}
		RecordStore resultStore = null;
		try {
			resultStore = RecordStore.openRecordStore("results"
					+ Integer.toString(statsFileId) + ".bin", true);
			RecordEnumeration allRecords = resultStore.enumerateRecords(null,
					null, false);
			long r;
			int c1, c2;
			while (allRecords.hasNextElement()) {
				byte[] rec = resultStore.getRecord(allRecords.nextRecordId());
				ByteArrayInputStream bais = new ByteArrayInputStream(rec);
				DataInputStream dis = new DataInputStream(bais);
				try {
						r = dis.readLong();
						c1 = dis.readInt();
						c2 = dis.readInt();
						addStatistic(r, c1, c2);
						dis.close();
						bais.close();
				} catch (IOException ie) {
				}
			}
			if (ukrainian) {
				statsForm.setTitle(Integer.toString(resultStore.getNumRecords())
						+ " запис(-ів):");
			} else {
				statsForm.setTitle(Integer.toString(resultStore.getNumRecords())
						+ " запись(-ей):");
			}
			resultStore.closeRecordStore();
		} catch (Exception ze) {
		}
		for (int i = 0; i < statCount; i++) {
			if (statTimes[i] != -1) {
				Calendar rightNow = Calendar.getInstance();
				rightNow.setTime(new Date(statTimes[i]));
				statsForm.append(rightNow.get(Calendar.DAY_OF_MONTH) + "."
						+ (rightNow.get(Calendar.MONTH) + 1) + "."
						+ rightNow.get(Calendar.YEAR) + " "
						+ rightNow.get(Calendar.HOUR_OF_DAY) + ":"
						+ rightNow.get(Calendar.MINUTE) + " "
						+ Integer.toString(statCorrect[i]) + "/"
						+ Integer.toString(statWrong[i]) + "\n");
			}
		}
		// The graph command is offered only when at least one result was listed, so the graph
		// branch in commandAction always has a record to start from.
		if (statsForm.size() > 0)
			statsForm.addCommand(graphCommand);
		else
			statsForm.removeCommand(graphCommand);
	}

	/**
	 * Shows the whole selected chapter as one text item. It relies on chapterFileBase from the
	 * last loadChapters and on shownBook being the index within the current testament list,
	 * because the title comes from sectionList.getString(shownBook).
	 */
	private void showFragment() {
		if (fragmentForm == null) {
			fragmentForm = new Form("");
			fragmentForm.addCommand(backCommand);
			fragmentForm.addCommand(wordByWordCommand);
			fragmentForm.addCommand(searchCommand);
			fragmentForm.setCommandListener(this);
		} else
			fragmentForm.deleteAll();
		// clear old chapter fragment
		String chapterLabel = chapterList.getString(chapterList
				.getSelectedIndex());
		fragmentForm.setTitle(sectionList.getString(shownBook) + " "
				+ chapterLabel);
		DataInputStream rsvText = new DataInputStream(getClass()
				.getResourceAsStream(
						"/rsv/"
								+ Integer.toString(chapterFileBase
										+ Integer.parseInt(chapterLabel) - 1)
								+ ".txt"));
		int chapterSize = 0;
		try {
			chapterSize = rsvText.readInt();
		} catch (IOException e) {
		}
		byte[] chapterBytes = new byte[chapterSize];
		char[] chapterChars = new char[chapterSize];
		try {
			rsvText.readFully(chapterBytes, 0, chapterSize);
		} catch (IOException e) {
		}
		try {
			rsvText.close();
		} catch (IOException e) {
		}
		// Negative bytes map to the upper half of the table. Example: byte -1 reads charTable
		// index 255, byte 65 reads index 65.
		for (int i = 0; i < chapterSize; i++) {
			// Bytes are signed: negative values map into the upper half
			// of the character table
			if (chapterBytes[i] >= 0)
				chapterChars[i] = bookData.charTable.charAt(chapterBytes[i]);
			else
				chapterChars[i] = bookData.charTable.charAt(256 + chapterBytes[i]);
		}
		fragmentForm.append(new String(chapterChars, 0, chapterSize));
		Display.getDisplay(this).setCurrent(fragmentForm);
	}

	/**
	 * Moves the quiz on by one. Up to questionTotal it shows the next question, taken from the
	 * prepared AnswerLoader when there is one, after waiting for it to finish, or else generated
	 * on this thread; past the total it shows the score, the ranking place and the chapters to
	 * reread.
	 */
	public void showNextQuestion() {
		questionNumber++;
		if (questionNumber <= questionTotal) {
			if (questionThread != null) {
				try {
					// Waiting here ensures the loader's text, book and chapter are complete before
					// they are copied into the shared fields.
					if (questionThread.isAlive())
						questionThread.join();
				} catch (InterruptedException e) {
				}
				questionForm.deleteAll();
				questionForm.append(questionThread.text);
				questionBook = questionThread.book;
				questionChapter = questionThread.chapter;
				questionText = questionThread.text;
				// Dropped so the next step either finds a newly prepared loader or generates the
				// question directly.
				questionThread = null;
			} else {
				generateNewQuestion();
				questionForm.deleteAll();
				questionForm.append(questionText);
			}
			// ShowQuestionTask is queued on the shared timer with a 1 ms delay, so it runs on the
			// timer thread after this screen setup.
			scheduler.schedule(new ShowQuestionTask(this), 1);

			if (ukrainian) {
				questionForm.setTitle("Питання #" + Integer.toString(questionNumber) + " з " + Integer.toString(questionTotal));
			} else {
				questionForm.setTitle("Вопрос #" + Integer.toString(questionNumber) + " из " + Integer.toString(questionTotal));
			}
			// A range of several books asks for the book; a single-book range asks for the chapter
			// number, matching the check in the Accept branch.
			if (firstBookIndex < lastBookIndex) {
				answerGroup.setSelectedIndex(0, true);
				questionForm.append(answerGroup);
			} else {
				chapterField.setString("");
				questionForm.append(chapterField);
			}
			Display.getDisplay(this).setCurrent(questionForm);
		} else {
			resultForm.deleteAll();
			StringItem si, si2, si3;
			if (ukrainian) {
				si = new StringItem("Вірно:", Integer.toString(correctCount)
				+ "\n");
			} else {
				si = new StringItem("Правильно:", Integer.toString(correctCount)
				+ "\n");
			}
			resultForm.append(si);
			if (ukrainian) {
				si2 = new StringItem("Помилково:", Integer.toString(wrongCount)
						+ "\n");
			} else {
				si2 = new StringItem("Ошибочно:", Integer.toString(wrongCount)
						+ "\n");
			}
			resultForm.append(si2);
			int pos;
			// pos is zero-based and shown as place pos + 1; nothing is shown when the result fell
			// outside the 100 or saving failed.
			if ((pos = saveStatistic()) != -1) {
				if (ukrainian) {
					si3 = new StringItem("\nМісце у списку пошани:\n",
							Integer.toString(pos + 1));
				} else {
					si3 = new StringItem("\nМесто в списке почета:\n",
							Integer.toString(pos + 1));
				}
				resultForm.append(si3);
			}
			if (missedList.size() > 0) {
				if (ukrainian) {
					si3 = new StringItem(
							"\nПеречитайте наступні книжки та глави:\n", "");
				} else {
					si3 = new StringItem(
							"\nПеречитайте следующие книги и главы:\n", "");
				}
				resultForm.append(si3);
				for (int i = 0; i < missedList.size(); i++) {
					resultForm.append(missedList.getString(i));
				}
			}
			Display.getDisplay(this).setCurrent(resultForm);
		}
		// The answer lock is released only after the next screen or the result form is set up.
		answerLocked = false;
	}

	/**
	 * One dispatcher for every screen: branches are tried in order on command identity and often
	 * on the source screen, so the SELECT_COMMAND branches must keep their screen checks to tell
	 * the result, test, chapter and section lists apart.
	 */
	public void commandAction(Command c, Displayable d) {
		// Turns a result line "<book> <chapter>:<verse>" back into a book and chapter and opens
		// that chapter; any running search is stopped first.
		if (c == List.SELECT_COMMAND && d == resultList) {
			String resultText = resultList.getString(resultList
					.getSelectedIndex());
			searchInterrupted = true;
			resultList.removeCommand(stopCommand);
			int i;
			// Example: for "1-я Царств 5:12" the scan from the end stops at ':', the chapter is
			// the run back to the previous space, "5", and everything before that space is the
			// book, "1-я Царств", so book names containing spaces still parse.
			for (i = resultText.length() - 1; resultText.charAt(i) != ':'; i--) {
			}
			i--;
			String chapterText = "", bookText = "";
			for (; resultText.charAt(i) != ' '; i--) {
				chapterText = resultText.charAt(i) + chapterText;
			}
			i--;
			for (; i >= 0; i--) {
				bookText = resultText.charAt(i) + bookText;
			}
			int bookIndex;
			// The parsed name is compared exactly with bookNames; the bound toBookGroup.size()
			// equals bookNames.length when both testaments are loaded.
			for (bookIndex = 0; bookIndex < toBookGroup.size(); bookIndex++) {
				if (bookNames[bookIndex].compareTo(bookText) == 0) {
					if (bookIndex < 27) {
						showNewTestamentMenu();
						sectionList.setSelectedIndex(bookIndex, true);
					} else {
						showOldTestamentMenu();
						sectionList.setSelectedIndex(bookIndex - 27, true);
					}
					int chapterNumber = Integer.parseInt(chapterText);
					selectedBook = bookIndex;
					loadChapters();
					// loadChapters needs the absolute index, but afterwards shownBook and
					// selectedBook are narrowed to the index within the testament list just built,
					// which showFragment uses for its title.
					shownBook = selectedBook = bookIndex < 27 ? bookIndex
							: bookIndex - 27;
					// Chapter labels start at 1, so chapter n sits at list index n - 1.
					chapterList.setSelectedIndex(chapterNumber - 1, true);
					showFragment();
					break;
				}
			}
		} else if (c == stopCommand) {
			searchInterrupted = true;
			resultList.removeCommand(stopCommand);
		} else if (c == searchCommand) {
			// From a browsing screen, an existing result list is shown again instead of the search
			// form.
			if ((d == fragmentForm || d == sectionList || d == chapterList)
					&& resultList.size() > 0) {
				Display.getDisplay(this).setCurrent(resultList);
			} else if (d == searchForm) {
				int fromIndex = fromBookGroup.getSelectedIndex(), toIndex = toBookGroup
						.getSelectedIndex();
				// Reversed bounds are swapped in the pickers, because searchText loops from the
				// from-index up to the to-index.
				if (fromIndex > toIndex) {
					toBookGroup.setSelectedIndex(fromIndex, true);
					fromBookGroup.setSelectedIndex(toIndex, true);
				}
				resultList.deleteAll();
				// An empty query shows the emptied list without searching; otherwise the flag is
				// cleared before the thread starts so it does not stop at once.
				if (searchField.size() != 0) {
					Thread t = new SearchThread(this);
					searchInterrupted = false;
					resultList.addCommand(stopCommand);
					t.start();
				}
				Display.getDisplay(this).setCurrent(resultList);
			} else {
				// Any search still running is told to stop before the form opens, and the current
				// screen is kept for Back.
				searchInterrupted = true;
				returnScreen = d;
				Display.getDisplay(this).setCurrent(searchForm);
			}
		} else if (c == clearCommand) {
			Display.getDisplay(this).setCurrent(clearStatsForm);
		} else if (c == settingsCommand) {
			// The current language index is remembered so that Menu on the settings form saves
			// only when it changed.
			savedLanguage = languageGroup.getSelectedIndex();
			Display.getDisplay(this).setCurrent(settingsForm);
		} else if (c == yesCommand && d == clearStatsForm) {
			// Deletes every record of the current variant's results store, then returns to the
			// section list; a failure leaves the store as it was.
			RecordStore resultStore = null;
			try {
				resultStore = RecordStore.openRecordStore("results"
						+ Integer.toString(statsFileId) + ".bin", true);
				RecordEnumeration allRecords = resultStore
						.enumerateRecords(null, null, false);
				while (allRecords.hasNextElement()) {
					resultStore.deleteRecord(allRecords.nextRecordId());
				}
				resultStore.closeRecordStore();
			} catch (Exception ze) {
			}
			shownBook = -1;
			Display.getDisplay(this).setCurrent(sectionList);
		} else if (c == noCommand && d == clearStatsForm) {
			// Clearing is offered only on the graph form, so No returns there.
			Display.getDisplay(this).setCurrent(graphForm);
		} else if (c == statsCommand) {
			// Turns the selected variant into a book range and a results store id. With section 2
			// the list holds only the five Old Testament variants, so its indices start at the
			// Pentateuch. Example: index 3 of the full list is books 12..25 with store
			// "results3.bin". This table must match the one in the test-start branch.
			if (section == 2) {
				switch (testVariantList.getSelectedIndex()) {
				case 0:
					firstBookIndex = 27; // Pentateuch
					lastBookIndex = 31;
					statsFileId = 5;
					break;
				case 1:
					firstBookIndex = 48; // Psalms
					lastBookIndex = 48;
					statsFileId = 6;
					break;
				case 2:
					firstBookIndex = 54; // Isaiah
					lastBookIndex = 54;
					statsFileId = 7;
					break;
				case 3:
					firstBookIndex = 55; // Jeremiah
					lastBookIndex = 55;
					statsFileId = 8;
					break;
				case 4:
					firstBookIndex = 58; // Baruch to Malachi
					lastBookIndex = 72;
					statsFileId = 9;
					break;
				}
			} else {
				switch (testVariantList.getSelectedIndex()) {
				case 0:
					firstBookIndex = 0; // Gospels
					lastBookIndex = 3;
					statsFileId = 10;
					break;
				case 1:
					firstBookIndex = 0; // Gospels+Acts
					lastBookIndex = 4;
					statsFileId = 1;
					break;
				case 2:
					firstBookIndex = 4; // Acts
					lastBookIndex = 4;
					statsFileId = 2;
					break;
				case 3:
					firstBookIndex = 12; // Pauline
					lastBookIndex = 25;
					statsFileId = 3;
					break;
				case 4:
					firstBookIndex = 5; // Epistles
					lastBookIndex = 25;
					statsFileId = 0;
					break;
				case 5:
					firstBookIndex = 26; // Revelation
					lastBookIndex = 26;
					statsFileId = 4;
					break;
				case 6:
					firstBookIndex = 0; // Full NT
					lastBookIndex = 26;
					statsFileId = 11;
					break;
				case 7:
					firstBookIndex = 27; // Pentateuch
					lastBookIndex = 31;
					statsFileId = 5;
					break;
				case 8:
					firstBookIndex = 48; // Psalms
					lastBookIndex = 48;
					statsFileId = 6;
					break;
				case 9:
					firstBookIndex = 54; // Isaiah
					lastBookIndex = 54;
					statsFileId = 7;
					break;
				case 10:
					firstBookIndex = 55; // Jeremiah
					lastBookIndex = 55;
					statsFileId = 8;
					break;
				case 11:
					firstBookIndex = 58; // Baruch to Malachi
					lastBookIndex = 72;
					statsFileId = 9;
					break;
				}
			}
			loadStatistic();
			Display.getDisplay(this).setCurrent(statsForm);
		} else if (c == acceptCommand && d == questionForm) {
			// This is needed to prevent user from clicking the 2nd option
			// while we are still processing result of the 1st one:
			if (answerLocked == false) {
				answerLocked = true;
			} else {
				return;
			}
			// The lock above turns a second Accept into a no-op until showNextQuestion releases
			// it.
			boolean correct = false;
			// Check whether user has answered a question right:
			if (answerGroup.size() > 1) {
				// The choice index is relative to firstBookIndex, the offset generateNewQuestion
				// added.
				if (answerGroup.getSelectedIndex() == questionBook - firstBookIndex)
					correct = true;
			} else {
				// The typed chapter is one-based and questionChapter zero-based; an empty field
				// counts as a wrong answer.
				if (chapterField.getString().length() > 0
						&& Integer.parseInt(chapterField.getString()) == questionChapter + 1)
					correct = true;
			}
			if (!correct) {
				// Process a wrong answer:
				wrongCount++;
				// A wrong answer vibrates for 100 ms.
				Display.getDisplay(this).vibrate(100);
				boolean alreadyListed = false;
				String chapterNumber = Integer.toString(questionChapter + 1);
				// Padding the chapter to three characters with leading spaces makes string order
				// follow number order within a book. Example: "  7" sorts before " 12" because a
				// space precedes '1'.
				while (chapterNumber.length() < 3) {
					chapterNumber = " " + chapterNumber;
				}
				String missedString = bookNames[questionBook] + " "
						+ chapterNumber + "\n";
				// A chapter already listed is not added twice; a new one is inserted before the
				// first entry that sorts after it, or appended at the end.
				for (int i = 0; i < missedList.size(); i++) {
					if (missedString.compareTo(missedList.getString(i)) == 0) {
						alreadyListed = true;
						break;
					}
				}
				if (!alreadyListed) {
					boolean added = false;
					for (int i = 0; i < missedList.size(); i++) {
						if (missedString.compareTo(missedList.getString(i)) < 0) {
							missedList.insert(i, missedString, null);
							added = true;
							break;
						}
					}
					if (!added)
						missedList.append(missedString, null);
				}
				// errorForm shows the correct book and chapter over the fragment that was asked.
				errorForm.deleteAll();
				StringItem si, si2 = null;
				si = new StringItem(bookNames[questionBook] + " "
						+ Integer.toString(questionChapter + 1), "");
				si.setLayout(Item.LAYOUT_CENTER);
				errorForm.append(si);
				si2 = new StringItem("", questionText);
				errorForm.append(si2);
				Display.getDisplay(this).setCurrent(errorForm);
				// With no prepared question ShowAnswerTask is queued at once; with a loader
				// present DelayedAdvanceTask is queued 4000 ms later, both on the shared timer.
				if (questionThread == null) {
					// No question prepared in advance:
					scheduler.schedule(new ShowAnswerTask(this), 1);
				} else {
					scheduler.schedule(new DelayedAdvanceTask(this), 4000);
				}
			} else {
				// Process a correct answer:
				correctCount++;
				// Show the wait message unless this is one of the last
				// questions or the next question is already prepared:
				if (questionNumber < questionTotal - 1) {
					// With questionTotal 15 this applies after questions 1 to 13; a loader that
					// has finished means the next question is ready, so the wait form is skipped.
					if (questionThread == null || questionThread.isAlive())
						Display.getDisplay(this).setCurrent(waitForm);
				}
				// The advance runs on the timer thread, not inside this command handler.
				scheduler.schedule(new QuestionAdvanceTask(this), 1);
			}
		} else if (c == testCommand) {
			Display.getDisplay(this).setCurrent(testVariantList);
		} else if (c == List.SELECT_COMMAND && d == testVariantList) {
			// Starting a test resets the counters, the missed list and the answer lock;
			// questionForm is created once and cleared on later starts.
			questionNumber = 0;
			correctCount = 0;
			wrongCount = 0;
			missedList.deleteAll();
			answerLocked = false;
			if (questionForm == null) {
				questionForm = new Form("");
				questionForm.addCommand(menuCommand);
				questionForm.addCommand(acceptCommand);
				questionForm.setCommandListener(this);
			} else {
				questionForm.deleteAll();
			}
			if (ukrainian) {
				questionForm.setTitle("Питання #1 з " + Integer.toString(questionTotal));
			} else {
				questionForm.setTitle("Вопрос #1 из " + Integer.toString(questionTotal));
			}

			// Same index-to-range table as in the Statistics branch; both must stay equal so a
			// test and its statistics use the same store.
			if (section == 2) {
				switch (testVariantList.getSelectedIndex()) {
				case 0:
					firstBookIndex = 27; // Pentateuch
					lastBookIndex = 31;
					statsFileId = 5;
					break;
				case 1:
					firstBookIndex = 48; // Psalms
					lastBookIndex = 48;
					statsFileId = 6;
					break;
				case 2:
					firstBookIndex = 54; // Isaiah
					lastBookIndex = 54;
					statsFileId = 7;
					break;
				case 3:
					firstBookIndex = 55; // Jeremiah
					lastBookIndex = 55;
					statsFileId = 8;
					break;
				case 4:
					firstBookIndex = 58; // Baruch to Malachi
					lastBookIndex = 72;
					statsFileId = 9;
					break;
				}
			} else {
				switch (testVariantList.getSelectedIndex()) {
				case 0:
					firstBookIndex = 0; // Gospels
					lastBookIndex = 3;
					statsFileId = 10;
					break;
				case 1:
					firstBookIndex = 0; // Gospels+Acts
					lastBookIndex = 4;
					statsFileId = 1;
					break;
				case 2:
					firstBookIndex = 4; // Acts
					lastBookIndex = 4;
					statsFileId = 2;
					break;
				case 3:
					firstBookIndex = 12; // Pauline
					lastBookIndex = 25;
					statsFileId = 3;
					break;
				case 4:
					firstBookIndex = 5; // Epistles
					lastBookIndex = 25;
					statsFileId = 0;
					break;
				case 5:
					firstBookIndex = 26; // Revelation
					lastBookIndex = 26;
					statsFileId = 4;
					break;
				case 6:
					firstBookIndex = 0; // Full NT
					lastBookIndex = 26;
					statsFileId = 11;
					break;
				case 7:
					firstBookIndex = 27; // Pentateuch
					lastBookIndex = 31;
					statsFileId = 5;
					break;
				case 8:
					firstBookIndex = 48; // Psalms
					lastBookIndex = 48;
					statsFileId = 6;
					break;
				case 9:
					firstBookIndex = 54; // Isaiah
					lastBookIndex = 54;
					statsFileId = 7;
					break;
				case 10:
					firstBookIndex = 55; // Jeremiah
					lastBookIndex = 55;
					statsFileId = 8;
					break;
				case 11:
					firstBookIndex = 58; // Baruch to Malachi
					lastBookIndex = 72;
					statsFileId = 9;
					break;
				}
			}
			// The answer choices are refilled from the range, so choice i stands for book
			// firstBookIndex + i.
			answerGroup.deleteAll();
			for (int i = firstBookIndex; i <= lastBookIndex; i++) {
				answerGroup.append(bookNames[i], null);
			}
			answerGroup.setSelectedIndex(0, true);
			// No loader exists yet; the wait form is shown and RetryAdvanceTask is queued on the
			// shared timer 1 ms later.
			questionThread = null;
			Display.getDisplay(this).setCurrent(waitForm);
			scheduler.schedule(new RetryAdvanceTask(this), 1);

			// The ticker tells the user to pick a book when the range has several books, or to
			// type a chapter when it has one.
			if (firstBookIndex < lastBookIndex) {
				if (ukrainian) {
					questionForm
							.setTicker(new Ticker(
									"Позначте книжку з якої взят вказаний фрагмент та натисніть пункт меню 'Прийняти'"));
				} else {
					questionForm
							.setTicker(new Ticker(
									"Пометьте книгу из которой взят указанный фрагмент и нажмите пункт меню 'Принять'"));
				}
			} else {
				if (ukrainian) {
					questionForm
							.setTicker(new Ticker(
									"Введіть номер глави з якої взят вказаний фрагмент та натисніть пункт меню 'Приїняти'"));
				} else {
					questionForm
							.setTicker(new Ticker(
									"Введите номер главы из которой взят указанный фрагмент и нажмите пункт меню 'Принять'"));
				}
			}
		} else if (c == exitCommand) {
			notifyDestroyed();
		} else if (c == menuCommand) {
			// Leaving to the menu sets a running loader's cancelled flag and joins it before the
			// reference is dropped.
			if (questionThread != null) {
				try {
					if (questionThread.isAlive()) {
						questionThread.cancelled = true;
						questionThread.join();
					}
				} catch (InterruptedException e) {
				}
				questionThread = null;
			}
			// A changed language is saved and the restart notice shown; the rest of the menu
			// handling is skipped.
			if (d == settingsForm && savedLanguage != languageGroup.getSelectedIndex()) {
				saveSettings();
				Display.getDisplay(this).setCurrent(settingsSavedForm);
				return;
			}
			// Going back to the menu clears the shown book and stops the word canvas if it was
			// running.
			shownBook = -1;
			quizPaused = false;
			if (wordCanvasOpen) {
				wordCanvasOpen = false;
				wordCanvas.cancelTimer();
			}
			Display.getDisplay(this).setCurrent(sectionList);
		} else if (c == helpCommand) {
			if (wordCanvasOpen) {
				wordCanvasOpen = false;
				wordCanvas.cancelTimer();
			}
			returnScreen = d;
			// The canvas gets its own help text about the word-by-word controls; every other
			// screen gets the general help.
			if (d != wordCanvas) {
				Display.getDisplay(this).setCurrent(helpForm);
			} else {
				Display.getDisplay(this).setCurrent(helpTextForm);
			}
		} else if (c == aboutCommand) {
			if (wordCanvasOpen) {
				wordCanvasOpen = false;
				wordCanvas.cancelTimer();
			}
			Display.getDisplay(this).setCurrent(aboutForm);
		} else if (c == backCommand) {
			// Back is resolved by source screen: browsing and quiz screens go to the section list,
			// statistics and graph to the tests list, chapter views to the chapter list.
			if (d == chapterList || d == questionForm || d == resultForm
					|| d == testVariantList) {
				shownBook = -1;
				Display.getDisplay(this).setCurrent(sectionList);
			} else if (d == statsForm || d == graphForm) {
				shownBook = -1;
				Display.getDisplay(this).setCurrent(testVariantList);
			} else if (d == fragmentForm || d == wordCanvas) {
				Display.getDisplay(this).setCurrent(chapterList);
				if (d == wordCanvas) {
					wordCanvasOpen = false;
					wordCanvas.cancelTimer();
					// A speed changed on the canvas is kept: the static TimingCanvas.getDelay is
					// compared with wordDelay and saved when it differs.
					if (TimingCanvas.getDelay() != wordDelay) {
						wordDelay = TimingCanvas.getDelay();
						saveSettings();
					}
				}
			} else if (d == sectionList) {
				// Rebuilding the section list resets listLevel to 0.
				showSectionMenu();
				Display.getDisplay(this).setCurrent(sectionList);
			} else if (d == searchForm) {
				if (returnScreen != null)
					Display.getDisplay(this).setCurrent(returnScreen);
				else {
					showSectionMenu();
					Display.getDisplay(this).setCurrent(sectionList);
				}
			} else if (d == helpForm) {
				if (returnScreen != null)
					Display.getDisplay(this).setCurrent(returnScreen);
				else {
					showSectionMenu();
					Display.getDisplay(this).setCurrent(sectionList);
				}
			} else if (d == helpTextForm) {
				// Returning from canvas help shows the canvas again; wordCanvasOpen stays false
				// since the Help branch cleared it.
				Display.getDisplay(this).setCurrent(wordCanvas);
			}
		} else if (c == forwardCommand) {
			// nothing to do
		} else if (c == wordByWordCommand) {
			// listLevel 0 first opens the chosen testament's books, listLevel 2 turns the list
			// index into an absolute index by adding 27, then showChaptersOrWords opens either the
			// chapter list or, when a book is already shown, the chapter on the canvas.
			selectedBook = sectionList.getSelectedIndex();
			if (listLevel == 0) {
				if (selectedBook == 0) {
					showNewTestamentMenu();
				} else {
					showOldTestamentMenu();
				}
			} else if (listLevel == 2) {
				selectedBook += 27;
			}
			showChaptersOrWords();
		} else if (c == allChaptersCommand
				|| (c == List.SELECT_COMMAND && d == chapterList)) {
			// selectedBook is absolute here, so shownBook becomes the index within the testament
			// list for showFragment's title.
			shownBook = selectedBook < 27 ? selectedBook : selectedBook - 27;
			showFragment();
		} else if (c == List.SELECT_COMMAND && d == sectionList) {
			// At listLevel 0 the index picks a testament and its book list is shown; at other
			// levels it picks a book, made absolute for the Old Testament by adding 27.
			selectedBook = sectionList.getSelectedIndex();
			if (listLevel == 0) {
				if (selectedBook == 0) {
					showNewTestamentMenu();
				} else {
					showOldTestamentMenu();
				}
				Display.getDisplay(this).setCurrent(sectionList);
			} else {
				if (listLevel == 2) {
					selectedBook += 27;
				}
				showChaptersOrWords();
			}
		} else if (c == graphCommand) {
			// The graph form and its image are built once, sized to the form minus 2 pixels each
			// way, and redrawn on each later visit.
			if (graphImage == null) {
				if (ukrainian) {
					graphForm = new Form("Динаміка вивчення");
					graphForm
							.setTicker(new Ticker(
									"Графік 100 кращих відповідей по поточній добірки у хронологічному \tпорядку"));
				} else {
					graphForm = new Form("Динамика изучения");
					graphForm
							.setTicker(new Ticker(
									"График 100 лучших ответов по текущей подборке в хронологическом порядке"));
				}
				graphForm.addCommand(backCommand);
				graphForm.addCommand(clearCommand);
				graphForm.setCommandListener(this);
				graphImage = Image.createImage(graphForm.getWidth() - 2,
						graphForm.getHeight() - 2);
				graphics = graphImage.getGraphics();
			}
			graphForm.deleteAll();
			long firstTime = 0, lastTime, r = Long.MAX_VALUE;
			int k, i, i2 = -1, xPos, yPos, prevX, prevY;
			// Finds the earliest stored time r and its slot i2; the x axis runs from r to now.
			for (i = 0; i < statCount; i++) {
				if (statTimes[i] == -1)
					continue;
				if (statTimes[i] < r) {
					r = statTimes[i];
					i2 = i;
				}
			}
			firstTime = 0;
			// lastTime is the span in ms from the earliest result to now; 0 is raised to 1 so the
			// x scaling never divides by zero.
			lastTime = new Date().getTime() - r;
			if (lastTime == 0)
				lastTime = 1;
			int graphWidth = graphImage.getWidth();
			int graphHeight = graphImage.getHeight();
			int marginX = 2;
			int marginY = 2;
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			graphics.setFont(font);
			// fill background:
			graphics.setColor(0xFF, 0xFF, 0x64);
			graphics.fillRect(0, 0, graphWidth, graphHeight);
			graphWidth -= marginX * 2;
			graphHeight -= marginY * 2;
			graphics.setColor(0x96, 0x96, 0x96);
			// One grey line and label per possible score 1..questionTotal, drawn from the top of
			// the plot down.
			for (i = 1; i <= questionTotal; i++) {
				graphics.drawLine(0, graphHeight - (i * graphHeight)
						/ questionTotal + marginY, graphWidth + marginX * 2,
						graphHeight - (i * graphHeight) / questionTotal
								+ marginY);
				graphics.drawString(Integer.toString(i), 0, graphHeight
						- (i * graphHeight) / questionTotal, 0);
			}
			graphics.setColor(0xFF, 0x00, 0x00);
			i = 0;
			// Example: a 100-pixel plot width, a span of 1000 ms and a result 500 ms after r give
			// x = 50; with height 100, 15 questions and 12 correct, y = 100 - 1200/15 = 20.
			prevX = (int) ((statTimes[i2] - r) * graphWidth / lastTime);
			prevY = graphHeight - (statCorrect[i2] * graphHeight)
					/ questionTotal;
			graphics.fillRect(prevX, prevY, 4, 4);
			i = i2;
			// connect the results in chronological order:
			do {
				// Each pass picks the slot with the smallest time later than the current one:
				// while i2 still equals i the first later slot is taken, then replaced by any
				// earlier later slot. No later slot leaves i2 equal to i and ends the loop, so
				// results with equal times are not joined.
				for (k = 0; k < statCount; k++) {
					if (statTimes[k] == -1)
						continue;
					if (statTimes[k] > statTimes[i]
							&& (statTimes[k] < statTimes[i2] || i2 == i))
						i2 = k;
				}
				if (i2 == i)
					break;
				xPos = (int) ((statTimes[i2] - r) * graphWidth / lastTime);
				yPos = graphHeight - (statCorrect[i2] * graphHeight)
						/ questionTotal;
				graphics.drawLine(prevX + marginX, prevY + marginY, xPos
						+ marginX, yPos + marginY);
				prevX = xPos;
				prevY = yPos;
				graphics.fillRect(xPos, yPos, 4, 4);
				i = i2;
			} while (true);
			graphItem = new ImageItem("", graphImage, Item.LAYOUT_EXPAND,
					"");
			graphForm.append(graphItem);
			Display.getDisplay(this).setCurrent(graphForm);
		}
	}

	/**
	 * These static accessors let other classes of this package reach the private fields through
	 * the instance passed in.
	 */
	static AnswerLoader setQuestionThread(Learner learnerInstance, AnswerLoader t) {
		learnerInstance.questionThread = t;
		return t;
	}

	static int getFirstBookIndex(Learner learnerInstance) {
		return learnerInstance.firstBookIndex;
	}

	static ChoiceGroup getAnswerGroup(Learner learnerInstance) {
		return learnerInstance.answerGroup;
	}

	static BookData getBookData(Learner learnerInstance) {
		return learnerInstance.bookData;
	}

	static AnswerLoader getQuestionThread(Learner learnerInstance) {
		return learnerInstance.questionThread;
	}

	/**
	 * Runs on the search thread: folds case if asked, scans every chapter file of each book in the
	 * picked range, decodes it and records one result line per verse containing the query,
	 * checking searchInterrupted before each chapter. Lines use "<book> <chapter>:<verse>", the
	 * format commandAction parses back.
	 */
	static void searchText(Learner self) {
		int lastVerse = -1, lastChapter = -1, lastBook = -1;
		int i2, i3;
		String textQueryString = self.searchField.getString();
		if (self.ukrainian) {
			self.resultList.setTitle("Іде пошук..");
		} else {
			self.resultList.setTitle("Идёт поиск..");
		}
		// Query folding: Unicode lowercase Cyrillic 0x430..0x44F moves down by 0x20 to
		// 0x410..0x42F and the three listed Ukrainian letters move down by 0x50; every other
		// character is kept as it is.
		if (self.letterCaseGroup.isSelected(0) == false) {
			char c;
			String upperCaseQuery = "";
			for (int i = 0; i < textQueryString.length(); i++) {
				c = textQueryString.charAt(i);
				switch (c) {
				// Replace Lowercase by Uppercase Cyrillic:
				case 0x430:
					c = 0x410;
					break; // a
				case 0x431:
					c = 0x411;
					break; // b
				case 0x432:
					c = 0x412;
					break; // v
				case 0x433:
					c = 0x413;
					break; // g
				case 0x434:
					c = 0x414;
					break; // d
				case 0x435:
					c = 0x415;
					break; // e
				case 0x436:
					c = 0x416;
					break; // zh
				case 0x437:
					c = 0x417;
					break; // z
				case 0x438:
					c = 0x418;
					break; // i
				case 0x439:
					c = 0x419;
					break; // y
				case 0x43A:
					c = 0x41A;
					break; // k
				case 0x43B:
					c = 0x41B;
					break; // l
				case 0x43C:
					c = 0x41C;
					break; // m
				case 0x43D:
					c = 0x41D;
					break; // n
				case 0x43E:
					c = 0x41E;
					break; // o
				case 0x43F:
					c = 0x41F;
					break; // p
				case 0x440:
					c = 0x420;
					break; // r
				case 0x441:
					c = 0x421;
					break; // s
				case 0x442:
					c = 0x422;
					break; // t
				case 0x443:
					c = 0x423;
					break; // u
				case 0x444:
					c = 0x424;
					break; // f
				case 0x445:
					c = 0x425;
					break; // h
				case 0x446:
					c = 0x426;
					break; // c
				case 0x447:
					c = 0x427;
					break; // ch
				case 0x448:
					c = 0x428;
					break; // sh
				case 0x449:
					c = 0x429;
					break; // sch
				case 0x44A:
					c = 0x42A;
					break; // hard sign
				case 0x44B:
					c = 0x42B;
					break; // y
				case 0x44C:
					c = 0x42C;
					break; // soft sign
				case 0x44D:
					c = 0x42D;
					break; // e
				case 0x44E:
					c = 0x42E;
					break; // ju
				case 0x44F:
					c = 0x42F;
					break; // ja

				// Ukrainian letters:
				case 0x454:
					c = 0x404;
					break; // ye
				case 0x456:
					c = 0x406;
					break; // i
				case 0x457:
					c = 0x407;
					break; // yi
				default:
					break;
				}
				upperCaseQuery = upperCaseQuery + c;
			}
			textQueryString = upperCaseQuery;
		}
		// Picker indices are used directly as bookNames and BookData indices.
		for (int bookIndex = self.fromBookGroup.getSelectedIndex(); bookIndex <= self.toBookGroup.getSelectedIndex(); bookIndex++) {
			if (self.ukrainian) {
				self.resultList
						.setTicker(new Ticker("_де пошук '"
								+ self.searchField.getString()
								+ "' в книз_ '" + bookNames[bookIndex] + "'.."));
			} else {
				self.resultList
						.setTicker(new Ticker("идёт поиск '"
								+ self.searchField.getString() + "' в книге '"
								+ bookNames[bookIndex] + "'.."));
			}
			DataInputStream rsvText;
			int chapterCount = BookData.codeLength(bookIndex);
			int chapterBase = BookData.codeOffset(bookIndex);
			for (int chapterIndex = 0; chapterIndex < chapterCount; chapterIndex++) {
				rsvText = new DataInputStream(self.getClass()
						.getResourceAsStream(
								"/rsv/"
										+ Integer.toString(chapterBase
												+ chapterIndex) + ".txt"));
				int chapterSize = 0;
				try {
					chapterSize = rsvText.readInt();
				} catch (IOException e) {
				}
				// Checked after each chapter file is opened, so a stop takes effect within one
				// chapter; the stream is closed and the partial count reported.
				if (self.searchInterrupted) {
					try {
						rsvText.close();
					} catch (IOException e) {
					}
					if (self.ukrainian) {
						self.resultList.setTitle("Пошук перервано");
						self.resultList.setTicker(new Ticker(
								"знайдено "
										+ Integer.toString(self.resultList.size())
										+ " місць з рядком '"
										+ self.searchField.getString() + "'"));
					} else {
						self.resultList.setTitle("Поиск прерван");
						self.resultList.setTicker(new Ticker(
								"найдено "
										+ Integer.toString(self.resultList.size())
										+ " стиха(-ов) для строки '"
										+ self.searchField.getString() + "'"));
					}
					return;
				}
				byte[] chapterBytes = new byte[chapterSize];
				char[] chapterChars = new char[chapterSize];
				try {
					rsvText.readFully(chapterBytes, 0, chapterSize);
					rsvText.close();
				} catch (IOException e) {
				}
				if (self.letterCaseGroup.isSelected(0) == false) {
					// Turn lower-case letters of the text into upper-case:
					for (i2 = 0; i2 < chapterSize; i2++) {
						// Text folding works on raw codes before decoding, paired with the query
						// folding above: unsigned codes 224..255 drop by 32 to 192..223, and three
						// single codes move on their own (179 to 178, 191 to 175, 186 to 170).
						if (chapterBytes[i2] >= -32 && chapterBytes[i2] <= -1) {
							chapterBytes[i2] = (byte) (chapterBytes[i2] - 0x20);
						} else if (chapterBytes[i2] == -77) {
							chapterBytes[i2] = (byte) (chapterBytes[i2] - 1);
						} else if (chapterBytes[i2] == -65) {
							chapterBytes[i2] = (byte) (chapterBytes[i2] - 16);
						} else if (chapterBytes[i2] == -70) {
							chapterBytes[i2] = (byte) (chapterBytes[i2] - 16);
						}
					}
				}
				for (i2 = 0; i2 < chapterSize; i2++) {
					// Bytes are signed: negative values map into the upper
					// half of the character table
					if (chapterBytes[i2] >= 0)
						chapterChars[i2] = self.bookData.charTable.charAt(chapterBytes[i2]);
					else
						chapterChars[i2] = self.bookData.charTable
								.charAt(256 + chapterBytes[i2]);
				}
				String chapterText = new String(chapterChars, 0, chapterSize);
				// Every occurrence is visited; the next search starts one character after the last
				// match, so overlapping matches are found too.
				i2 = chapterText.indexOf(textQueryString);
				while (i2 >= 0) {
					// Find the verse number before the match:
					i3 = i2;
					// Walks back from the match to the nearest digit, then gathers the digits
					// before it, so a match inside verse 12 yields "12".
					while (chapterText.charAt(i3) < '0'
							|| chapterText.charAt(i3) > '9') {
						i3--;
					}
					String verseText = String.valueOf(chapterText.charAt(i3));
					i3--;
					while (i3 >= 0 && chapterText.charAt(i3) >= '0'
							&& chapterText.charAt(i3) <= '9') {
						verseText = chapterText.charAt(i3) + verseText;
						i3--;
					}
					int verseNumber = Integer.parseInt(verseText);
					// Consecutive matches in the same verse, chapter and book add only one line.
					// Example: two hits in verse 3 of chapter 1 list "<book> 1:3" once.
					if (verseNumber != lastVerse
							|| bookIndex != lastBook
							|| chapterIndex != lastChapter) {
						self.resultList.append(bookNames[bookIndex] + " "
								+ Integer.toString(chapterIndex + 1) + ":"
								+ verseText, null);
						if (self.ukrainian) {
							self.resultList.setTitle("знайдено:"
									+ Integer.toString(self.resultList.size()));
						} else {
							self.resultList.setTitle("найдено:"
									+ Integer.toString(self.resultList.size()));
						}
						lastVerse = verseNumber;
						lastChapter = chapterIndex;
						lastBook = bookIndex;
					}
					i2 = chapterText.indexOf(textQueryString, i2 + 1);
				}
			}
		}
		if (self.ukrainian) {
			self.resultList.setTitle("Результати пошуку");
			self.resultList.setTicker(new Ticker(
					"знайдено " + Integer.toString(self.resultList.size())
							+ " місць з рядком '" + self.searchField.getString()
							+ "'"));
		} else {
			self.resultList.setTitle("Результаты поиска:");
			self.resultList.setTicker(new Ticker(
					"найдено " + Integer.toString(self.resultList.size())
							+ " стиха(-ов) для строки '"
							+ self.searchField.getString() + "'"));
		}
		// A search that ran to the end drops the Stop command itself and shows the final list.
		self.resultList.removeCommand(self.stopCommand);
		Display.getDisplay(self).setCurrent(self.resultList);
	}
}
