/*
 * Downloads an HTTP URL into a file on the phone through the device File API, using three forms:
 * an entry form for URL, save path and options, a progress form with a Stop command, and a notice
 * form. startDownload fills the entry form from currentUrl; its Download command calls startTask,
 * which shows the progress form and runs download on a new thread. download opens the file and the
 * connection, asks for the missing byte range, may block on a memory alert until commandAction
 * answers, then copies the body into the file while updating the progress form. The stopped and
 * proceed flags and the connection, stream and file fields are shared by the download thread and
 * commandAction.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class DownloadController implements CommandListener, Runnable {
  /**
   * Switches screens; showScreen(null) goes back to downloadForm.
   */
  private ScreenManager menu;
  private FileBrowser fileChooser;

  private Form waitForm;
  private Gauge progressGauge;
  private StringItem statusItem;
  private StringItem speedItem;
  private Command stopCommand;

  public Form downloadForm;
  private TextField urlField;
  private TextField nameField;
  private ChoiceGroup resumeOption;
  private ChoiceGroup afterOption;
  private Command downloadCmd = new Command("Download", Command.SCREEN, 1);
  private Command saveCmd = new Command("Simpan di ...", Command.SCREEN, 2);
  private Command infoCmd = new Command("Info link", Command.SCREEN, 3);
  private Command browserCmd = new Command("Browser", Command.BACK, 4);
  private Form notifyForm;
  private StringItem notifyText;
  private Command okCommand;

  private String pageUrl;
  private String saveName;
  /**
   * Set by ScreenManager just before startDownload is called.
   */
  public String currentUrl;
  /**
   * Set by Stop, by an error or by a no to the memory alert; the read loop ends once it is true.
   */
  private boolean stopped;
  private HttpConnection connection;
  private InputStream input;
  private boolean resumeRequested;
  private boolean runAfter;
  private File file;
  private int fileHandle;
  /**
   * Created anew each time the memory alert is shown; commandAction matches them by identity.
   */
  public Command yesCommand;
  public Command noCommand;

  private boolean proceed = false;

  public DownloadController(ScreenManager menu) {
    this.menu = menu;

    downloadForm = new Form("Download");

    resumeOption = new ChoiceGroup("Opsi download", Choice.MULTIPLE);
    resumeOption.append("Resume download", null);

    afterOption = new ChoiceGroup("Opsi setelah download", Choice.MULTIPLE);
    afterOption.append("Kembali ke browser", null);

    urlField = new TextField("URL:", "", 255, TextField.URL);
    nameField = new TextField("Simpan dg nama:", "a:/", 255, TextField.ANY);
    downloadForm.addCommand(downloadCmd);
    downloadForm.addCommand(saveCmd);
    downloadForm.addCommand(infoCmd);
    downloadForm.addCommand(browserCmd);
    downloadForm.append(urlField);
    downloadForm.append(nameField);
    downloadForm.append(resumeOption);
    downloadForm.append(afterOption);
    downloadForm.setCommandListener(this);
    resumeRequested = false;
    // The "back to browser" box starts ticked.
    runAfter = true;

    waitForm = new Form("Download");
    // Non-interactive gauge; initProgress sets its real maximum later.
    progressGauge = new Gauge("Terhubung...", false, 9, 0);
    statusItem = new StringItem("", "");
    speedItem = new StringItem("", "");
    stopCommand = new Command("Berhenti", Command.SCREEN, 1);
    waitForm.addCommand(stopCommand);
    waitForm.append(progressGauge);
    waitForm.append(statusItem);
    waitForm.append(speedItem);
    waitForm.setCommandListener(this);

    notifyForm = new Form("Notifikasi");
    okCommand = new Command("OK", Command.OK, 1);
    notifyText = new StringItem("", "");
    notifyForm.addCommand(okCommand);
    notifyForm.append(notifyText);
    notifyForm.setCommandListener(this);
  }

  public final void startDownload() {
    pageUrl = currentUrl;
    urlField.setString(pageUrl);

    // The new path joins what getParentPath returns for the field's previous value with the URL's
    // file name, so the field's old value shapes every later path.
    nameField.setString(FileBrowser.getParentPath(nameField.getString()) + FileBrowser.getFileName(pageUrl));

    // Restores the checkbox to the choice of the last task.
    afterOption.setSelectedIndex(0, runAfter);
    menu.showScreen(downloadForm);
  }

  private void startTask(String url, String filePath, boolean resume,
                         boolean runAfter) {
    pageUrl = url;
    saveName = filePath;

    resumeRequested = resume;
    this.runAfter = runAfter;

    menu.showScreen(waitForm);

    // download runs off the UI thread, so its wait() on the memory alert never blocks the command
    // listener that answers it.
    new Thread(this).start();
  }

  /**
   * download has already shown a notice and closed everything before it throws, so the exception
   * is dropped here.
   */
  public final void run() {
    try {
      requestStart();
      download(pageUrl, saveName, resumeRequested, runAfter);
    } catch (Exception ignored) {
    }
  }

  private void requestStart() {
    stopped = false;
    // The download goes on only while proceed is true; a no to the memory question sets it
    // back to false.
    proceed = true;
  }

  private void requestStop() {
    stopped = true;
  }

  private void download(String url, String saveName, boolean resume,boolean runAfter) throws Exception {
    try {

      // The connection, stream and file fields are shared, so leftovers from an earlier task or
      // from fetchInfo are released first.
      closeStreams();
      initProgress("Download", "Terhubung...", "","", 0);

      // Without resume an existing file (File.exists not -1) is deleted so writing starts empty; a
      // failed delete is ignored and the file is opened as it is.
      if(!resume &&
         File.exists(saveName) != -1) {
        try{
          File.delete(saveName);
        }
        catch(IOException e){
        }
      }

      file = new File();
      fileHandle = file.open(saveName);
      if (fileHandle < 0) throw (new Exception("Harap diulangi. Error saat memproses file: " + saveName));

      connection = (HttpConnection)Connector.open(url,
          Connector.READ_WRITE, true);

      // size is the length already on disk; seeking there makes every write append. A new file
      // gives 0.
      int size = file.length(fileHandle);
      file.seek(fileHandle,size);

      // Example: a stored part of 3000 bytes sends "Range: bytes=3000-". It must be set before
      // getHeaderField, because reading a header sends the request.
      connection.setRequestProperty("Range", "bytes=" + size + "-");
      String ranges = connection.getHeaderField("Accept-Ranges");
      // Resume counts as supported when Accept-Ranges is present and is not "none" in any letter
      // case.
      boolean supportResume = (ranges != null &&
                               !ranges.toUpperCase().equals("NONE"));

      if (resume && !supportResume) throw new IOException(
          "Server tidak mendukung resume download.");

      // Only 200 and 206 go on; any other code ends the task with its message.
      int responseCode = connection.getResponseCode();
      if (responseCode != HttpConnection.HTTP_OK &&
          responseCode != HttpConnection.HTTP_PARTIAL) {
        throw new Exception("HTTP " + responseCode + ": " + connection.getResponseMessage());
      }
      // A server that ignores the range sends the whole file with OK: it is written from the start.
      if (responseCode == HttpConnection.HTTP_OK && size > 0) {
        size = 0;
        file.seek(fileHandle, size);
      }

      // getLength is -1 when the server gives no length; with 206 it counts only the remaining
      // bytes.
      int contentLength = (int)connection.getLength();

      if(resume){
        // Turns the remaining length into the whole file size: 3000 stored plus 7000 sent gives
        // 10000.
        contentLength += size;
      }

      // 1024 bytes of free space are kept back.
      int free = (int)File.spaceAvailable() - 1024;
      if(free < contentLength && !supportResume){
        throw new Exception("Kapasitas tidak mencukupi, dan server tidak mendukung resume download.\n\rMemory bebas: " + free + "\n\rНеобходимо: " + contentLength);
      }

      // The alert is shown and the download waits for the answer, which commandAction gives.
      if(free < contentLength && supportResume){
          String msgText = "Kapasitas tidak mencukupi\n\rMemory bebas: " + free +
            "\n\rНеобходимо: " + contentLength +
            " но, т.к. сервер поддерживает докачивание," +
            " вы можете загрузить часть файла до заполнения памяти, а после догрузить оставшуюся часть. Вы согласны загрузить файл в несколько частей?";
          Alert msg = new Alert("Memory tidak cukup kapasitas.",msgText,null,AlertType.CONFIRMATION);
          yesCommand = new Command("Ya",Command.SCREEN,1);
          noCommand = new Command("Tidak",Command.SCREEN,1);
          msg.addCommand(yesCommand);
          msg.addCommand(noCommand);
          msg.setCommandListener(this);
          synchronized (this) {
            menu.showScreen(msg);
            wait();
          }
      }

      // Still true here unless the memory alert was answered no.
      if(proceed) {
        // Reads only when nothing is stored yet or the stored part is shorter than a known length;
        // a file already complete, or a stored part with an unknown length, skips the loop and
        // counts as done.
        if(size == 0 || (contentLength > 0 && size < contentLength)){
          int bytesPerSec = 0;
          long startTime = System.currentTimeMillis();
          System.currentTimeMillis();

          int total;
          if(contentLength > 0) {
            // Integer division: 10000 bytes give 9 KB, and a body under 1024 bytes gives 0, which
            // shows the size as unknown.
            total = contentLength/1024;
            initProgress("Download",
                         "Ukuran: " + total + "Kb",
                         "Waktu: ?",
                         "Kecepatan: ?",
                         total);
          } else {
            total = 0;
            initProgress("Download",
                         "Ukuran: ?",
                         "Kecepatan: ?",
                         "",
                         0);
          }

          input = connection.openInputStream();

          byte[] buffer = new byte[1024];
          int blocks = 0;
          int i = 0;
          // Counts the kilobytes already on disk, so a resumed download can start in byte-by-byte
          // mode.
          int curKB = size/1024;
          int j = 0;
          boolean bulkRead = false;
          do {
            // read whole blocks while at least 5 KB remain, then byte by byte
            if(total >= 5 && total - curKB >= 5){
              if((i = input.read(buffer,0,buffer.length)) == -1) break;
              bulkRead = true;
            }else{
              if((j = input.read()) == -1) break;
              // In byte mode i is the fill position in buffer and carries over between passes; in
              // bulk mode i is the count returned by the last read.
              buffer[i] = (byte)j;
              i++;
            }

            // A bulk read is written at whatever length it has; byte mode writes only when the
            // 1024-byte buffer is full.
            if(i == buffer.length || bulkRead){
              bulkRead = false;
              file.write(fileHandle,buffer,0,i);

              // Counts each earlier write as one KB. Example: size 0, first write of 1024 bytes
              // with blocks 0 gives savedKB 1.
              int savedKB = (size+i)/1024 + blocks;

              long elapsed = System.currentTimeMillis()-startTime;
              if(elapsed > 0){
                // Speed treats earlier writes as 1024 bytes each and leaves out bytes already on
                // disk. Example: blocks 4, i 1024, 2000 ms gives 1000*5120/2000 = 2560 B/s.
                bytesPerSec = (int)(1000L*(blocks*1024+i)/elapsed);
              }

              // Uses the real file length, which decides between bulk and byte reads on the next
              // pass.
              curKB = file.length(fileHandle)/1024;
              blocks++;
              i = 0;

              if(total > 0){
                // Math.max keeps a zero speed from dividing by zero. Example: total 100, blocks 5,
                // 2560 B/s gives 1024*95/2560 = 38 s, shown as 0:38; 7 s would show as 0:07.
                int leftSeconds = 1024*(total-blocks)/Math.max(1, bytesPerSec);
                int leftMinutes = leftSeconds / 60;
                leftSeconds = leftSeconds % 60;
                updateProgress("Simpan" + savedKB * 100/total + "%",
                               savedKB + "Kb/" + total + "Kb",
                               "Waktu: " + leftMinutes + ":" + ((leftSeconds >= 10)?"":"0") + leftSeconds,
                               "Kecepatan: " + bytesPerSec + " B/s",
                               savedKB);
              }
              else{
                updateProgress("Simpan",
                               savedKB + "Kb",
                               "Kecepatan: " + bytesPerSec + " B/s",
                               "",
                               0);
              }
            }
          } while(!stopped);

          // Writes bytes left from byte mode that never filled the buffer, also after Stop; a bulk
          // read that hit the end left i at -1, so nothing more is written.
          if(i > 0) file.write(fileHandle,buffer,0,i);
        }
      } else {
        // A no to the memory alert ends the task quietly, with no notice.
        requestStop();
        closeStreams();
        return;
      }

      closeStreams();

      if (!stopped) { // jika tidak terjadi pembatalansaaat download
        // tampilkan pesan tentang download sukses
        if(!runAfter) {
          showNotice("Download", "Загрузка завершена успешно");
        }

        // gunakan download kembali ke browser
        if (runAfter) {
          // Goes through commandAction's browser branch to show the canvas.
          commandAction(browserCmd, waitForm);
        }
      }
    } catch (Exception e) {
      // An error after Stop is no error to show.
      if (!stopped) showNotice("Bermasalah", e.getMessage());
      // Marks the task as ended, releases everything and rethrows to run, which drops the
      // exception.
      stopped = true;
      closeStreams();
      throw (e);
    }
  }

  /**
   * Opens its own request and builds a text from the date, last-modified time, method, response
   * message, code and length; an IOException gives an error text, while other exceptions reach the
   * caller.
   */
  private String fetchInfo(String url) throws Exception {
    try {
      connection = (HttpConnection)Connector.open(url);
      return "URL: " + url + "\n\nDate: " +
          new Date(connection.getDate()) + "\n\nLast Modified: " +
          new Date(connection.getLastModified()) + "\n\nRequest Method: " +
          connection.getRequestMethod() + "\n\nResponse Message: " +
          connection.getResponseMessage() +
          "\n\nResponse Code: " + connection.getResponseCode() +
          "\n\nLength: " + (int)connection.getLength();
    } catch (IOException e) {
      return "Error. Tidak dapat menampilkan informasi";
    } finally {
      // closeStreams closes whatever connection, stream and file the shared fields hold at that
      // moment.
      closeStreams();
    }
  }

  /**
   * Each resource is closed in its own try, so a failure on one still lets the others close; the
   * fields are set to null, so a second call does nothing.
   */
  private void closeStreams() {
    try {
      if (file != null) {
        file.close(fileHandle);
        file = null;
      }
    } catch (Exception ex) {
    }

    try {
      if (input != null) {
        input.close();
        input = null;
      }
    } catch (Exception ignored) {
    }
    try {
      if (connection != null) {
        connection.close();
        connection = null;
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Resets the progress form; a dataSize of 0 or less sets the maximum to 1, so a download of
   * unknown size leaves the gauge at 0 of 1.
   */
  private void initProgress(String caption,
                            String gaugeLabel,
                            String status,
                            String speed,
                            int dataSize) {
    waitForm.setTitle(caption);
    progressGauge.setLabel(gaugeLabel);
    statusItem.setText(status + "\n");
    speedItem.setText(speed);
    if(dataSize > 0){
      progressGauge.setMaxValue(dataSize);
    }
    else{
      progressGauge.setMaxValue(1);
    }
    progressGauge.setValue(0);
  }

  /**
   * progress is in KB, the same unit as the maximum that initProgress set.
   */
  private void updateProgress(String caption,
                              String gaugeLabel,
                              String status,
                              String speed,
                              int progress) {
    waitForm.setTitle(caption);
    progressGauge.setLabel(gaugeLabel);
    statusItem.setText(status);
    speedItem.setText(speed);
    progressGauge.setValue(progress);
  }

  private void showNotice(String caption, String message) {
    notifyForm.setTitle(caption);
    notifyText.setText(message);
    menu.showScreen(notifyForm);
  }

  /**
   * Commands are told apart by identity against the fields; the same listener serves the entry,
   * progress, notice and alert screens.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      closeStreams();
      // OK releases anything still open and returns to the entry form.
      menu.showScreen(null);
    } else if (command == downloadCmd) {
      // The URL, path and both options are read from the form when the command is pressed.
      pageUrl = urlField.getString();
      saveName = nameField.getString();
      startTask(pageUrl, saveName, resumeOption.isSelected(0),
                afterOption.isSelected(0));
    } else if (command == saveCmd) {
      if (fileChooser == null) {
        // The chooser is created once and returns to downloadForm.
        fileChooser = new FileBrowser(menu, downloadForm);
      }
      fileChooser.startBrowse(nameField, true);
    } else if (command == infoCmd) {
      // The request runs on its own thread, so the command listener returns at once.
      new Thread() {
        public void run() {
          try {
            showNotice("URL info", fetchInfo(urlField.getString()));
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }.start();
    } else if (command == yesCommand || command == noCommand) {
      // Yes downloads until the memory is full; no stops the download.
      proceed = command == yesCommand;
      menu.showScreen(proceed ? waitForm : null);
      // proceed is set before notify, so the download thread sees the answer when it wakes from
      // wait(); notify needs this object's monitor, taken here.
      synchronized (this) {
        notify();
      }
    } else if (command == stopCommand) {
      // Sets the flag that the read loop checks after each pass; the download thread then closes
      // the file, stream and connection.
      requestStop();
      menu.showScreen(null);
    } else if (command == browserCmd) {
      // Shows the browser canvas; nothing stops a download that may still be running.
      menu.showScreen(menu.canvas);
    }
  }
}
