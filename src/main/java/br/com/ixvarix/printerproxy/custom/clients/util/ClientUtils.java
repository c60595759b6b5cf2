/*
 * Finds every concrete IClient under IClient's package that carries an enabled Priority
 * annotation, once. It creates each one through its no-argument constructor and caches them in a
 * set ordered by priority value. The tenant lookup walks that ordered set and takes the first
 * client whose tenant matches. When none matches, it creates a GaceClient for that tenant and adds
 * it to the same cache. Two small helpers strip URL schemes and classify HTTP status codes.
 */
package br.com.ixvarix.printerproxy.custom.clients.util;

import br.com.ixvarix.printerproxy.custom.clients.GaceClient;
import br.com.ixvarix.printerproxy.custom.clients.IClient;
import br.com.ixvarix.printerproxy.custom.clients.annotations.Priority;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUtils {

  protected static final Logger logger = LoggerFactory.getLogger(ClientUtils.class);

  private static Set<IClient> allCustomClasses = null;

  private ClientUtils() {}

  public static String removeHttpOrHttps(String url) {
    return url.replaceAll("https://", "").replaceAll("http://", "");
  }

  public static boolean isErrorCode(int statusCode) {
    // Integer division gives the hundreds digit: 404 gives 4 and 503 gives 5 (true), while 302
    // gives 3 and 600 gives 6 (false).
    int family = (statusCode / 100);
    return family == 4 || family == 5;
  }

  /**
   * Busca dinâmica pelos clientes customizados para cada integração com sistemas ERP no classpath.
   */
  public static Set<IClient> getAllCustomClients() {
    // The scan runs again whenever the cache is null or empty, so a scan that found nothing is
    // retried on the next call.
    if (allCustomClasses == null || allCustomClasses.isEmpty()) {
      // Obtem todas as subclasses de IClient do pacote, ordenadas pela prioridade.
      allCustomClasses = new TreeSet<>(new Comparator<IClient>() {
        @Override
        public int compare(IClient c1, IClient c2) {
          Priority p1 = c1.getClass().getAnnotation(Priority.class);
          Priority p2 = c2.getClass().getAnnotation(Priority.class);

          if (p1 == null) {
            logger.error("A classe {} não possui anotação Priority.", c1.getClass().getName());
          }

          if (p2 == null) {
            logger.error("A classe {} não possui anotação Priority.", c2.getClass().getName());
          }

          // A client without Priority is ordered by its class-name hash instead. The TreeSet
          // treats a comparison of 0 as a duplicate, so of two clients with the same value only
          // the first one added is kept.
          Integer vP1 = p1 != null ? p1.value() : c1.getClass().getName().hashCode();
          Integer vP2 = p2 != null ? p2.value() : c2.getClass().getName().hashCode();

          return vP1.compareTo(vP2);
        }

      });
      Reflections reflections = new Reflections(IClient.class.getPackage().getName());

      for (Class<? extends IClient> clazz : reflections.getSubTypesOf(IClient.class)) {
        try {
          if (!Modifier.isAbstract(clazz.getModifiers()) && clazz.getAnnotation(Priority.class) != null
            && clazz.getAnnotation(Priority.class).enabled()) {
            // Não pode incluir classes abstratas e nem aquelas que não tem o Priority na classe.
            allCustomClasses.add(clazz.getDeclaredConstructor().newInstance());
          }
        }
        catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
          | NoSuchMethodException | SecurityException e) {
          // A class that fails to instantiate, for example one with no no-argument constructor, is
          // logged and left out.
          logger.error("Ocorreu um erro ao instanciar de forma genérica o cliente customizado '{}'. Motivo: '{}'",
            clazz.getSimpleName(), e.getMessage());
        }
      }

    }
    // The cached set itself is returned, so additions made through it persist across calls.
    return allCustomClasses;
  }

  /**
   * Retorna o cliente customizado do tenant informado.
   */
  public static IClient getCustomClientByTenantId(String tenantId) {
    Set<IClient> clients = getAllCustomClients();
    for (IClient client : clients) {
      if (tenantId.equals(client.getTenantId())) {
        return client;
      }
    }

    // Se não encontrou um cliente customizado específico, usará o GaceClient.
    GaceClient newClient = new GaceClient(tenantId);
    clients.add(newClient);
    return newClient;
  }

}
