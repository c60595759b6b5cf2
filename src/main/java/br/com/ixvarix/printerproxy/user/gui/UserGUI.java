/*
 * Opens a fixed-size JavaFX window whose WebView shows the local diagnostic page. start takes a
 * single-instance lock first and exits if it is held. The close handler releases the lock. A
 * listener on the page loader reacts when a load moves from RUNNING to FAILED. The first such
 * failure shows a green waiting page built from the bundled fhome.html template and runs the user
 * bootstrap. Later failures show a red page asking the user to rerun as administrator. After any
 * failure, a pause is followed by a reload of the URL.
 */
package br.com.ixvarix.printerproxy.user.gui;

import br.com.ixvarix.printerproxy.user.AppLocker;
import br.com.ixvarix.printerproxy.util.GppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGUI extends Application {

    private final static Logger LOG = LoggerFactory.getLogger(UserGUI.class);

    private static String url = "http://localhost:7000/#/diagnostic";

    /**
     * Set to true only in main, before launch.
     */
    public static boolean isGUIIndeed = false;

    /**
     * Counts bootstrap runs. It rises only in correctInitialization, so it moves from 0 to 1 on
     * the first load failure and then stays at 1.
     */
    private int count = 0;

    /**
     * Placeholder in the template that receives the status message. "$BACKGROUND_COLOR" is
     * replaced the same way with a CSS class.
     */
    private static final String INIT_STATUS = "$INIT_STATUS";

    private static StringBuilder fHome;

    static {
        // readLine drops line breaks, so the template ends up on one line. If the resource is
        // missing, the stream is null, the reader constructor fails, and the fallback text is used
        // instead. That text has no placeholders, so both waiting pages then show it unchanged.
        try {
            InputStream htmlStream = UserGUI.class.getResourceAsStream("/www/fhome.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(htmlStream, StandardCharsets.UTF_8));
            fHome = new StringBuilder();
            while (in.ready()) {
                fHome.append(in.readLine());
            }
            in.close();
        } catch (Exception e) {
            fHome = new StringBuilder("Contatar suporte da Exemplo.");
        }
    }

    private static String waitingPage;
    private static String waitingPageSevere;

    @Override
    public void start(Stage primaryStage) {
        try {
            // exit if another instance already holds the lock
            if (!AppLocker.instance().tryLock()) {
                LOG.debug("App já em execução.");
                Platform.exit();
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Platform.exit();
            return;
        }
        // Releasing the lock on close lets a later launch acquire it.
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                try {
                    AppLocker.instance().unlock();
                    System.out.println("Closing GUI");
                } catch (Exception ex) {
                    System.out.print("Erro ao fechar GUI: " + ex.getMessage());
                }
            }
        });

        primaryStage.getIcons().add(new Image(UserGUI.class.getResourceAsStream("/cabtec.png")));
        WebView view = new WebView();

        // Runs on every state change of the loader, and both waiting pages are rebuilt from the
        // template each time.
        view.getEngine().getLoadWorker().stateProperty().addListener(
                (ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) -> {
                    waitingPage = fHome.toString().replace(INIT_STATUS, "Realizando correção no serviço de impressão...").replace("$BACKGROUND_COLOR", "bg-green");
                    waitingPageSevere = fHome.toString().replace(INIT_STATUS, "Falha na correção no serviço de impressão. Favor reexecutar este aplicativo <u>como administrador</u>.").replace("$BACKGROUND_COLOR", "bg-red");
                    if (oldValue == Worker.State.RUNNING && newValue == Worker.State.FAILED) {
                        System.out.println("[WARN] Trocou estado de Running para Failed.");
                        // Trace: the first failure sees count 0, shows the green page and runs the
                        // bootstrap, leaving count at 1, so the pause is 10 seconds. Each later
                        // failure sees count 1, shows the red page, and pauses 10 seconds again.
                        if (count == 0) {
                            view.getEngine().loadContent(waitingPage);
                            correctInitialization();
                        } else {
                            view.getEngine().loadContent(waitingPageSevere);
                        }
                        // wait before reloading (longer right after the first correction)
                        PauseTransition p = new PauseTransition(Duration.seconds(count == 1 ? 10 : 1));
                        p.setOnFinished((ActionEvent event) -> {
                            LOG.warn("[WARN] Tentando reload na seguinte URL [{}].", url);
                            view.getEngine().load(url);
                        });
                        p.play();
                    }
                }
        );

        LOG.debug("Tentando load na seguinte URL [{}].", url);
        view.getEngine().load(url);

        StackPane root = new StackPane();
        root.getChildren().add(view);
        // 800 by 680 pixels; the stage is made non-resizable below.
        Scene scene = new Scene(root, 800, 680);

        primaryStage.setTitle("GTI Printer Proxy - VB360 - Exemplo");
        primaryStage.setScene(scene);
        primaryStage.setFullScreen(false);
        primaryStage.setResizable(false);
        primaryStage.show();
    }

    private void correctInitialization() {
        // count is raised only after the bootstrap returns, so if it throws, count stays 0.
        GppUtils.runGppUserBootstrap();
        count++;
    }

    public static void main(String[] args) throws IOException {
        isGUIIndeed = true;
        // A bootstrap correction runs before the JavaFX toolkit starts.
        GppUtils.correctAutomaticInitializationGppUserBootstrapJustInCase();
        // A JDK networking property that lets HttpURLConnection send normally restricted headers.
        // It is set before any page is loaded.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        launch(args);
    }
}
