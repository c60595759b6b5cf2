/*
 * Computes, in a static block at class load, the per-user work directory, the JVM bitness, the OS
 * and the Windows install paths derived from them, and publishes the work directory as the
 * gpp.work system property. The Windows helpers use these constants to make the user agent start
 * at logon: check the HKLM Run value, write it if missing, and otherwise launch a
 * registry-correction shortcut. Another step extends the native library path so the Zebra SDK can
 * find its DLLs, and isZebraDLLCorrectedLoaded checks whether that worked.
 */
package br.com.ixvarix.printerproxy.util;

import br.com.ixvarix.printerproxy.GppConstants;
import br.com.ixvarix.printerproxy.user.UserBootstrap;
import br.com.ixvarix.printerproxy.user.gui.Cmd;
import br.com.ixvarix.printerproxy.user.gui.WinRegistry;

import com.zebra.sdk.printer.discovery.UsbDiscoverer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GppUtils {
	private static final Logger LOG = LoggerFactory.getLogger(UserBootstrap.class);
	
	public static final String APP_WORK_DIR;
	public static String APP_INSTALL_DIR;
	public static final boolean IS_WINDOWS;
	public static final ArchitectureModel ARCHITECTURE;
	
	public static final String JAVAW_LOCATION_INSIDE_INSTALL_DIR;
	public static final String GPP_USER_APP_LOCATION_INSIDE_INSTALL_DIR;
	public static final String COMMAND_TO_RUN_GPP_USER_APP;
	
	public static final String WINDOWS_RUN_REGISTRY_KEY_LOCATION; 
	public static final String LNK_REGISTRO_SISTEMA;
	
	public enum ArchitectureModel {
		x32(32), x64(64);
		
		private final int bits;

		ArchitectureModel(int bits){
			this.bits = bits;
		}
		
		/**
		 * Reports the bitness of the running JVM, which may differ from the OS: a 32-bit JVM on
		 * 64-bit Windows gives x32. Any value other than "32" or "64" gives null.
		 */
		public static ArchitectureModel getOSModel() {
            if ("32".equals(System.getProperty("sun.arch.data.model"))) {
                return x32;
            }else if ("64".equals(System.getProperty("sun.arch.data.model"))) {
            	return x64;
            }
            return null;//desconhecido
		}
		

		public boolean is32bits(){
			return this.bits == 32;
		}
		
		public boolean is64bits(){
			return this.bits == 64;
		}

		public int getBits() {
			return bits;
		}
	} 
	
	static {
		Path workPath = null;
		// Development runs get their own _dev work directory, so they share no files with an
		// installed copy.
		if (GppConstants.isDevEvn()) {
			workPath = Paths.get(System.getProperty("user.home"), ".ixvarix", "gti-printer-proxy_dev");
		}else {
			workPath = Paths.get(System.getProperty("user.home"), ".ixvarix", "gti-printer-proxy");
		}
		
		APP_WORK_DIR = workPath.toString();
		
		File pasta = workPath.toFile();
		if (!pasta.exists()) {
			pasta.mkdirs();
		}
		
		// This must happen before PrintingLogger is initialized, because it resolves its queue
		// path from this property.
		System.setProperty("gpp.work", APP_WORK_DIR);
		
		ARCHITECTURE = GppUtils.ArchitectureModel.getOSModel();
		IS_WINDOWS = System.getProperty("os.name").toUpperCase().contains("WINDOWS");
		
		final String relativeLocation = "\\Cabtec GTI\\VB360\\gti-printer-proxy";
		// A 32-bit JVM takes ProgramFiles and a 64-bit one ProgramFiles(x86), and the fixed
		// relative path is appended to it; off Windows the install dir stays empty.
		if(IS_WINDOWS && ARCHITECTURE.is32bits()){
			APP_INSTALL_DIR =  System.getenv("ProgramFiles") + relativeLocation;
		}else if(IS_WINDOWS && ARCHITECTURE.is64bits()){
			APP_INSTALL_DIR =  System.getenv("ProgramFiles(x86)") + relativeLocation;
		}else{
			//GNU/Linux por hora não será tratado
			APP_INSTALL_DIR =  "";
		}
		// This call comes after APP_INSTALL_DIR is assigned, because the library path it adds is
		// built from that value.
		loadZebraDLL();
		
		JAVAW_LOCATION_INSIDE_INSTALL_DIR =  APP_INSTALL_DIR + "\\jre\\i586\\bin\\javaw";
		GPP_USER_APP_LOCATION_INSIDE_INSTALL_DIR = APP_INSTALL_DIR + "\\app\\gpp-user.jar";
		// The launcher path is quoted so spaces in the install folder reach wscript as one
		// argument.
		COMMAND_TO_RUN_GPP_USER_APP = String.format("wscript.exe \"%s\\bin\\launch.vbs\"", APP_INSTALL_DIR);

		// A 32-bit JVM writes the plain Run key; a 64-bit one uses the Wow6432Node key.
		WINDOWS_RUN_REGISTRY_KEY_LOCATION = ARCHITECTURE.is32bits() ? 
				"Software\\Microsoft\\Windows\\CurrentVersion\\Run" : 
				"Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Run";
		
		// The bit count picks the shortcut, so x64 gives GPPUserRegistryCorrection64.lnk.
		LNK_REGISTRO_SISTEMA = APP_INSTALL_DIR + "\\bin\\GPPUserRegistryCorrection"+ARCHITECTURE.getBits()+".lnk";
		
		LOG.debug("==PARÂMETROS DE INICIALIZAÇÃO==");
		LOG.debug("{}={}", "APP_WORK_DIR", APP_WORK_DIR);
		LOG.debug("{}={}", "APP_INSTALL_DIR", APP_INSTALL_DIR);
		LOG.debug("{}={}", "IS_WINDOWS", IS_WINDOWS);
		LOG.debug("{}={}", "ARCHITECTURE", ARCHITECTURE);
		LOG.debug("{}={}", "JAVAW_LOCATION_INSIDE_INSTALL_DIR", JAVAW_LOCATION_INSIDE_INSTALL_DIR);
		LOG.debug("{}={}", "GPP_USER_APP_LOCATION_INSIDE_INSTALL_DIR", GPP_USER_APP_LOCATION_INSIDE_INSTALL_DIR);
		LOG.debug("{}={}", "COMMAND_TO_RUN_GPP_USER_APP", COMMAND_TO_RUN_GPP_USER_APP);
		LOG.debug("{}={}", "WINDOWS_RUN_REGISTRY_KEY_LOCATION", WINDOWS_RUN_REGISTRY_KEY_LOCATION);
		LOG.debug("{}={}", "LNK_REGISTRO_SISTEMA", LNK_REGISTRO_SISTEMA);
	}
	
	public static void runGppUserBootstrap(){
		if(!GppConstants.isDevEvn() && IS_WINDOWS)
			Cmd.exec("Inicializando UserBootStrap", false, new String[]{"cmd", "/c", COMMAND_TO_RUN_GPP_USER_APP});
	}
	
	/**
	 * Tries three steps and stops at the first that succeeds: an existing matching Run value, a
	 * direct write of that value, then launching the correction shortcut, whose result is not
	 * checked.
	 */
	public static void correctAutomaticInitializationGppUserBootstrapJustInCase(){
		if(!IS_WINDOWS)
			return;
		
		if(isGppUserBootstrapRunCommandAtWinRegistry())
			return;
		else{
			if(addGppUserBootstrapRunCommandToWinRegistry())
				return;
			else{
				forceAsAdministratorToAddGppUserBootstrapRunCommandToWinRegistry();
			}
		}
	}
	
	private static void forceAsAdministratorToAddGppUserBootstrapRunCommandToWinRegistry() {
		if(!IS_WINDOWS)
			return;

		// For start, the first quoted argument is the window title, so a title is given explicitly
		// to keep the shortcut path from being taken as the title.
		Cmd.exec("Adicionando ao registro", false, new String[]{"cmd", "/c", "start", "\"Corrigindo registro do sistema\"", LNK_REGISTRO_SISTEMA});
	}

	private static boolean addGppUserBootstrapRunCommandToWinRegistry() {
		if(!IS_WINDOWS)
			return false;
		
		WinRegistry registry = new WinRegistry();
		try {
			registry.add(WinRegistry.HKey.HKLM, WINDOWS_RUN_REGISTRY_KEY_LOCATION, "GPPUserAgent", COMMAND_TO_RUN_GPP_USER_APP, WinRegistry.RegType.REG_SZ);
							
		    // Success is judged by reading the value back. Any exception gives false, so the
		    // caller falls back to the shortcut.
		    return GppUtils.isGppUserBootstrapRunCommandAtWinRegistry();
		}
		catch (Exception e) { 
			 e.printStackTrace();
			 return false;
		}		
	}

	public static boolean isGppUserBootstrapRunCommandAtWinRegistry(){
		if(!IS_WINDOWS)
			return false;

		WinRegistry registry = new WinRegistry();
		String registryValue = null;
		try
		{
			registryValue = registry.readString(WinRegistry.HKey.HKLM, WINDOWS_RUN_REGISTRY_KEY_LOCATION, "GPPUserAgent");
			LOG.info("Entrada no registro: {}", registryValue);
	        // Only an exact match with the current command counts. A missing value, or one
	        // pointing to another path, gives false and leads to a rewrite.
	        return COMMAND_TO_RUN_GPP_USER_APP.equals(registryValue);  
		}
		catch (Exception e) { 
			 e.printStackTrace();
			 return false;
		}
	}
	
	public static boolean isZebraDLLCorrectedLoaded(){
		try{
			// Catching Throwable means that a native-library failure such as UnsatisfiedLinkError
			// is reported as false and does not propagate.
			UsbDiscoverer.getZebraDriverPrinters();
			return true;
		}catch(Throwable e){
			return false;
		}
	}

    /**
     *  Set the java.library.path before the Printer Driver is initialized
     */
    private static void loadZebraDLL(){
    	if(!IS_WINDOWS || !UserBootstrap.isBootstrapIndeed)
    		return;

    	try{
	    	// ";" is the Windows path separator; the install lib folder is appended after the
	    	// existing entries.
	    	System.setProperty("java.library.path", System.getProperty("java.library.path") + ";" + Paths.get(APP_INSTALL_DIR, "lib").toString());
	       
	        // clearing sys_paths forces the class loader to re-read java.library.path
	        final Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
	        fieldSysPath.setAccessible(true);
	        fieldSysPath.set(null, null);
	        LOG.info("Carregamento dos drivers da Zebra para que a funcionalidade de serial funcione corretamente foi efetuado com sucesso.");
    	}catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e){
    		LOG.error("Procedimento via reflexão para forçar atualização do diretório nativo de DLL da Impressora Zebra falhou.");
    	}catch(Throwable e){
    		LOG.error("Os drivers DLL de comunicação com a impressora Zebra não foram carregados.", e);
    	}
    }
}
