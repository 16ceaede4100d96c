package br.com.ralronex.tributos.service.integracaoprotestocra.servercra;

import java.rmi.RemoteException;

/**
 * Operations of the CRA (Central de Remessa de Arquivos) protest web service. Both take and return
 * XML documents as text.
 */
public interface ServerCraPortType {

    /**
     * Sends the remessa file (xml) named userArq; returns the CRA's report of the submission.
     */
    String remessa(String userArq, String xml) throws RemoteException;

    /**
     * Looks up the situation of a title sent earlier, by nosso número and title number.
     */
    String consulta(String nossoNumero, String numeroTitulo) throws RemoteException;
}
