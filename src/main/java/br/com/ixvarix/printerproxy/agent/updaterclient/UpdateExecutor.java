/*
 * Applies a downloaded update by expanding the zip next to itself, into a directory named after
 * the file plus "-expanded". It then launches updater-<ver>.jar from that directory with the
 * current JVM's java binary, passing the working directory as its argument. An extraction failure
 * stops the process with a RuntimeException, while a missing updater jar is only logged before
 * returning. On non-Windows systems the agent JVM exits right after launching the updater; on
 * Windows it waits and logs the updater's console and error output when the exit code is not zero.
 */
package br.com.ixvarix.printerproxy.agent.updaterclient;

import br.com.ixvarix.update.GtiUpdateVersaoInfo;
import br.com.gradeti.gace.client.util.Streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateExecutor {

	private static final Logger log = LoggerFactory.getLogger(UpdateExecutor.class);
	
	/**
	 * True when the os.name property contains "Windows"; it decides both how the command is quoted
	 * and whether the JVM waits for the updater or exits.
	 */
	private static final boolean IS_WINDOWS = System.getProperty("os.name").indexOf("Windows") != -1;
	
	private GtiUpdateVersaoInfo info ;
	private File fupdate;
	
	public UpdateExecutor(GtiUpdateVersaoInfo info, File fupdate) {
		this.info = info;
		this.fupdate = fupdate;
	}

	public void update() {
		
		log.info("Iniciando processo de atualização para versão {}.", info.getVer());
		log.info("Expandindo zip {}", fupdate);
		// For example, an update file /tmp/app.zip is expanded into /tmp/app.zip-expanded.
		Path root = Paths.get(fupdate.toString() + "-expanded");
		
		unzip(root);
		
		// The jar name must match the version string exactly, e.g. version 2.1 needs
		// updater-2.1.jar at the top level of the expanded directory.
		Path updater = root.resolve("updater-"+info.getVer()+".jar");
		if (!updater.toFile().exists()) {
			log.error("Algo deu errado! Não encontrei o arquivo {}", updater);
			log.error("Processo de atualização abortado.");
			return ;
		}
		
		executarUpdate(root, updater);
	}

    private void executarUpdate(Path root, Path updater) {
        String javaHome = System.getProperty( "java.home" );
        char barra = File.separatorChar;
        // Only on Windows are the java path and the application directory wrapped in quotes; the
        // updater path is appended unquoted on every system.
        String aspas = ( IS_WINDOWS ? "\"" : "" );
        String APP_HOME = System.getProperty("user.dir");

        StringBuilder cmd = new StringBuilder( aspas )
            .append( javaHome )
            .append( barra )
            .append( "bin" )
            .append( barra )
            .append( "java" )
            .append( aspas )
            .append( " -jar " )
            .append( updater )
            .append( " " )
            .append( aspas )
            .append( APP_HOME )
            .append( aspas );

        Process proc = null;
        try {

            log.info( "** Executando update:\r\n\t{}", cmd );
     
            proc = Runtime.getRuntime().exec( cmd.toString() );
            if ( !IS_WINDOWS ) {
              // fora do Windows o updater roda em processo paralelo: exec não espera por ele
              log.info("Executando em processo paralelo. Verifique o log do updater.");
              System.exit(0);
              return;
            }

            // a saída é lida enquanto o updater roda, senão ele para com o pipe cheio
            String console = Streams.asString( proc.getInputStream() );
            String erro = Streams.asString( proc.getErrorStream() );
            // A zero exit code means success, and nothing further is logged.
            if ( proc.waitFor() == 0 ) {
                return;
            }

            log.error("Execução do update falhou!\r\n ==== CONSOLE ====\r\n{}\r\n\r\n=== ERROR ===\r\n{}", console, erro );

        } catch ( InterruptedException e ) {
            log.warn( "InterruptedException. Saindo." );     
        } catch ( IOException e ) {
            log.error( "Erro ao executar update", e );
  
        }
    }

    private void unzip(Path root) {
    	root.toFile().mkdirs();
    	
		try (ZipFile zf = new ZipFile(fupdate, ZipFile.OPEN_READ) ) {
			Enumeration<?> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				extrair(root, zf, entry);
			}
			log.info("Update pronto para execução.");
		} catch (IOException e) {
			log.error("Erro expandindo arquivo de update.", e);
			throw new RuntimeException("Erro expandindo arquivo de update");
		}
	}

	private void extrair(Path root, ZipFile zip, ZipEntry entry) throws IOException {
		log.info("zip-entry [{}]: {}", entry.isDirectory()?"D":"A", entry.getName());
		// impede entradas que escapem do diretório de destino
		if (!root.resolve(entry.getName()).normalize().startsWith(root.normalize())) {
			throw new IOException("Entrada fora do diretório de destino: " + entry.getName());
		}
		if (entry.isDirectory()) {
			Path dir = root.resolve(entry.getName());
			dir.toFile().mkdirs();
			return ;
		}
		Path alvo = root.resolve(entry.getName());
		// o zip pode não ter entradas para as pastas
		Files.createDirectories(alvo.getParent());
		try (InputStream in = zip.getInputStream(entry);
				OutputStream out = Files.newOutputStream(alvo, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
			byte[] buff = new byte[4096];
			int len = 0;
			// read returns -1 only at end of stream, so chunks of up to 4096 bytes are copied
			// until then.
			while ((len = in.read(buff)) > -1) {
				out.write(buff, 0, len);
			}
		}
	}	
}
