import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;

final class AnswerLoader extends Thread {

  private int offset;
  private ChoiceGroup choices;

  private BookData bookData;

  public int book = -1;
  public String text = null;
  public int chapter;

  public volatile boolean cancelled = false;

  AnswerLoader(int offset, ChoiceGroup choices, BookData bookData) {
    this.offset = offset;
    this.choices = choices;
    this.bookData = bookData;
  }

  public final void run() {

    // Pick a random answer among the choices
    this.book = bookData.randomBelow(choices.size()) + offset;
    // Pick a random chapter of the answer's book
    this.chapter = bookData.randomBelow(BookData.codeLength(book));
    // Resource number of the book's first chapter
    int chapterBase = BookData.codeOffset(book);

    String answerText = "";

    DataInputStream datain = new DataInputStream(this.getClass().getResourceAsStream("/rsv/" + Integer.toString(chapterBase + chapter) + ".txt"));

    if (cancelled == true) {
      try { datain.close(); } catch (IOException e) {}
      return;
    }

    int chapterSize = 0;

    try {

      // Length of the encoded text
      chapterSize = datain.readInt();

    } catch (java.io.IOException e1) {
    }

    if (cancelled == true) {
      try { datain.close(); } catch (IOException e) {}
      return;
    }

    byte b[] = new byte[chapterSize];

    try {

      datain.readFully(b, 0, chapterSize);
      datain.close();
    } catch (java.io.IOException e1) {
    }

    if (cancelled == true)
      return;

    int characterIndex, characterCode = 0;

    // Start somewhere in the text.
    characterIndex = bookData.randomBelow(chapterSize);

    // Back up until we find a digit.
    while (characterIndex > 0 && (b[characterIndex] > 57 || b[characterIndex] < 48))
      characterIndex--;

    // Decode from there, skipping digits and line breaks.
    while (characterCode != -1) {

      if (cancelled == true)
        return;

      char c;

      if (characterIndex >= chapterSize)
        break;

      if (b[characterIndex] >= 0)
        characterCode = bookData.charTable.charAt(b[characterIndex]);
      else
        characterCode = bookData.charTable.charAt(256 + b[characterIndex]);

      characterIndex++;

      c = (char)characterCode;

      switch (c) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
        case '\r':
        case '\n':

          // Digits and line breaks are skipped; stop once the text is long enough.
          if (answerText.length() > 200)
            characterCode = -1;

          break;

        default:

          if (!(answerText.length() == 0 && c == ' '))
            answerText = answerText + c;

          // For long text, stop at the next sentence end or word break.
          if (answerText.length() > 200)
            switch (c) {
              case '.':
              case '!':
              case '?':
                characterCode = -1;
                break;
              case ' ':
                answerText = answerText + "...";
                characterCode = -1;
                break;
            }
      }

    }

    text = answerText;

  }

}
