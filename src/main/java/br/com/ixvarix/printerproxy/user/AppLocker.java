package br.com.ixvarix.printerproxy.user;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Paths;

/**
 * Process-wide single-instance guard based on an OS file lock in the temp directory.
 */
public enum AppLocker {

    I;
	private FileLock fileLock;
	private RandomAccessFile randomAccessFile;
	
	public static AppLocker instance() {
		return I;
	}

	/**
	 * Tenta travar o arquivo, se já estiver trancado (por outro processo) retorna
	 * falso.
	 * 
	 * @return true, se o lock foi adquirido; falso, se já está trancado
	 */
	public boolean tryLock() throws IOException {
		File file = Paths.get(System.getProperty("java.io.tmpdir"), ".vb360-gpp.lock").toFile();
		randomAccessFile = new RandomAccessFile(file, "rw");
		fileLock = randomAccessFile.getChannel().tryLock();
		if (fileLock == null) {
			randomAccessFile.close();
		}
		return fileLock != null;
	}

	/**
	 * Must only be called after tryLock. Any failure, including a null lock, is only printed.
	 */
	public void unlock() {
		try {
			fileLock.release();

			randomAccessFile.close();
			System.out.println("Closing");
		} catch (Exception ex) {
			System.out.print(ex.getMessage());
		}
	}
	
}
