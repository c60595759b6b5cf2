/*
 * Locates the root folder that holds user profiles and, on Windows only, lists its immediate
 * subdirectories. On other systems the listing is always empty, even though the root resolves to
 * /home.
 */
package br.com.ixvarix.printerproxy.utils;

import br.com.ixvarix.printerproxy.GppConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersFolders {

	private static final Logger logger = LoggerFactory.getLogger(UsersFolders.class);

	private UsersFolders() {
	}

	public static List<Path> listUsersDirs() {
		List<Path> paths = new ArrayList<>();
		if (GppConstants.IS_WINDOWS) {
			Path usersRoot = usersDir();
			try (Stream<Path> dirs = Files.list(usersRoot)) {
				paths = dirs.filter(p -> p.toFile().isDirectory()).collect(Collectors.toList());
			} catch (IOException e) {
				// When listing fails, the error is logged and the empty list is returned.
				logger.error("Não foi possível recuperar a lista de diretórios de usuários.", e);
			}
		}
		return paths;
	}

	public static Path usersDir() {
		if (GppConstants.IS_WINDOWS) {
			if (GppConstants.IS_WINDOWS_XP) {
				return Paths.get(System.getenv("ALLUSERSPROFILE"));
			} else {
				// PUBLIC points at the shared profile, for example C:\Users\Public, so its parent
				// C:\Users is the profiles root.
				return Paths.get(System.getenv("PUBLIC")).getParent();
			}
		} else {
			return Paths.get("/home");
		}
	}

}
