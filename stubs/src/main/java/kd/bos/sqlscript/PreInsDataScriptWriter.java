/* Stand-in of the platform host: writes preset data (e.g. portal schemas, DeployXml rows) into the in-memory store. */
package kd.bos.sqlscript;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBException;

import kd.bos.host.EntityStore;
import kd.bos.metadata.deploy.DeployXml;

public class PreInsDataScriptWriter {
    public void insertPreInsData(InputStream in) throws JAXBException {
        try {
            DeployXml.read(new String(in.readAllBytes(), StandardCharsets.UTF_8)).forEach(EntityStore::save);
        } catch (IOException | IllegalArgumentException e) {
            throw new JAXBException(e.getMessage(), e);
        }
    }
}
