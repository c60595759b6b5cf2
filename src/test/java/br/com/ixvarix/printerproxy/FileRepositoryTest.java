/*
 * Checks two rules of FileRepository in a JUnit temporary folder. A missing path loads as null,
 * while a directory is refused with NOT_A_FILE by both load and write. A second write fully
 * replaces what the first one stored.
 */
package br.com.ixvarix.printerproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.ixvarix.printerproxy.GppFileException.ErrorType;
import br.com.ixvarix.printerproxy.config.UnitIdentification;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file rules every saved setting rests on.
 */
class FileRepositoryTest {

	@Test
	void aMissingFileReadsAsNothingAndAFolderIsRefused(@TempDir Path dir) throws Exception {
		// A path that does not exist yields null rather than an exception.
		assertNull(FileRepository.load(dir.resolve("missing.dat"), UnitIdentification.class));

		GppFileException e = assertThrows(GppFileException.class, () -> FileRepository.load(dir, UnitIdentification.class));
		assertEquals(ErrorType.NOT_A_FILE, e.getErrorType());
		// write is refused with the same error type as load when the target is a directory.
		assertEquals(ErrorType.NOT_A_FILE, assertThrows(GppFileException.class, () -> FileRepository.write(dir, "x")).getErrorType());
	}

	@Test
	void writeReplacesWhatWasThere(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("unit.dat");
		UnitIdentification unit = new UnitIdentification();
		// The first value is much longer than the second, so if the second write left the tail of
		// the first file in place, the load below would not read back "short".
		unit.setExternalId("a much longer first identification");
		FileRepository.write(file, unit);
		unit.setExternalId("short");
		FileRepository.write(file, unit);
		assertEquals("short", FileRepository.load(file, UnitIdentification.class).getExternalId());
	}
}
