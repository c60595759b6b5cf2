/*
 * Reads and writes objects as pretty-printed JSON files through one shared Gson instance, turning
 * file-system problems into GppFileException tagged with an ErrorType and the path. load returns
 * null when the file does not exist, so callers must treat null as absent rather than as an error.
 * write creates the target or replaces its whole content.
 */
package br.com.ixvarix.printerproxy;

import br.com.ixvarix.printerproxy.GppFileException.ErrorType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obadaro.jinah.common.util.Preconditions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileRepository {
  protected static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

  private FileRepository() {
  }

  public static <T> T load(final Path readFrom, final Class<T> type) throws GppFileException {
    Preconditions.checkArgumentNotNull(readFrom, "from is required");
    Preconditions.checkArgumentNotNull(type != null, "type is required");

    try {
      final File f = readFrom.toFile();
      // Only an existing, readable regular file is parsed, as UTF-8. A missing file falls through
      // to the null return, a directory throws NOT_A_FILE, and an unreadable file throws
      // READ_ACCESS.
      if (f.exists() && f.isFile() && f.canRead()) {
        try (BufferedReader reader = Files.newBufferedReader(readFrom, Charset.forName("utf-8"))) {
          return gson.fromJson(reader, type);
        }
      } else if (!f.exists()) {
        // VAI RETORNAR NULL
      } else if (!f.isFile()) {
        throw new GppFileException(ErrorType.NOT_A_FILE, readFrom.toString());
      } else if (!f.canRead()) {
        throw new GppFileException(ErrorType.READ_ACCESS, readFrom.toString());
      }
      return null;
    } catch (final IOException e) {
      // Failures opening or closing the reader become READING with the cause kept; Gson's parse
      // exceptions are unchecked and are not caught here.
      throw new GppFileException(ErrorType.READING, readFrom.toString(), e);
    }
  }

  public static void write(final Path writeTo, final Object data) throws GppFileException {
    Preconditions.checkArgumentNotNull(writeTo, "to is required");
    Preconditions.checkArgumentNotNull(data != null, "data is required");

    try {
      // The data is serialized before the file is opened, so a failing toJson leaves an existing
      // file untouched.
      final String content = gson.toJson(data);
      final File f = writeTo.toFile();
      // Writes when the path is absent or is a regular file; anything else, such as a directory,
      // throws NOT_A_FILE.
      if (!f.exists() || (f.exists() && f.isFile())) {
        // CREATE with TRUNCATE_EXISTING replaces any previous content entirely, and this Files
        // overload writes UTF-8.
        try (BufferedWriter w = Files.newBufferedWriter(writeTo, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
          w.write(content);
        }
      } else {
        throw new GppFileException(ErrorType.NOT_A_FILE, writeTo.toString());
      }
    } catch (final IOException e) {
      // I/O failures while opening or writing become WRITING, keeping the cause.
      throw new GppFileException(ErrorType.WRITING, writeTo.toString(), e);
    }
  }

}
