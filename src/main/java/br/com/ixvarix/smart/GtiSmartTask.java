package br.com.ixvarix.smart;

import com.obadaro.jinah.common.util.Strings;

import java.util.List;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permite a implementação da tarefa de coleta dos dados das coisas de forma
 * assíncrona. Cada implementação define como montar os dados a serem
 * enviados por esta API. A classe deve ter um construtor padrão. Disparar o
 * processo é de responsabilidade da aplicação cliente.
 * 
 * 
 * @see br.com.ixvarix.smart.GtiSmart
 */
public abstract class GtiSmartTask extends TimerTask {

	/**
	 * Named logger "gti-smart", not the class name, so all subclasses log to one category.
	 */
	private static final Logger log = LoggerFactory.getLogger("gti-smart");

	/**
	 * Executa montagem e envio de dados
	 */
	@Override
	public void run() {
		try {
			List<CoisaMetadata> metas = montarDados();
			// nenhum dado foi gerado
			if (metas == null || metas.isEmpty()) {
				log.info("Nenhuma informação foi fornecida para envio.");
				return;
			}
			// Fills only blank fields, so values each item already has take precedence over the
			// task-wide ones.
			garantirIdentificacaoInstalacao(metas);
			// envia os dados para o servidor
			GtiSmartClient cliente = new GtiSmartClient();
			cliente.coletar(
					metas, 
					getMcid(),
					getChaveApp(), 
					getVersaoApp(), 
					getInstallId()
				);
		} catch (GtiSmartException | Exception e) {
			log.error("Não foi possível enviar dados. Erro: {}", e.getMessage());
		}
	}

	/**
	 * Changes the list items in place; the same objects are then serialized and sent.
	 */
	private void garantirIdentificacaoInstalacao(List<CoisaMetadata> metas) {
		for (CoisaMetadata meta : metas) {
			if (Strings.isBlank(meta.getAppKey())) {
				meta.setAppKey(getChaveApp());
			}
			if (Strings.isBlank(meta.getAppVersion())) {
				meta.setAppVersion(getVersaoApp());
			}
			if (Strings.isBlank(meta.getInstallId())) {
				meta.setInstallId(getInstallId());
			}
		}
	}

	/**
	 * Monta a lista de coisas que serão enviadas através da API de acesso ao
	 * serviço smart.
	 * 
	 * @return lista contendo as coisas e seus dados
	 */
	protected abstract List<CoisaMetadata> montarDados();

	/**
	 * Master ClienteID.
	 * 
	 * @return identificador do cliente
	 */
	protected abstract String getMcid();

	/**
	 * Identificador da aplicação que está coletando os dados
	 * 
	 * @return chave da aplicação
	 */
	protected abstract String getChaveApp();

	/**
	 * Versão da aplicação que está coletando os dados
	 * 
	 * @return versão da aplicação
	 */
	protected abstract String getVersaoApp();

	/**
	 * Identificador da instalação da aplicação onde foi feita a coleta.
	 * 
	 * @return identificador da instalação
	 */
	protected abstract String getInstallId();
}
