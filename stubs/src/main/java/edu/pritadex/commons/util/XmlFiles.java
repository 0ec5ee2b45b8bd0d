// Stand-in for the suite's shared library: JAXB read and write of configuration files.
package edu.pritadex.commons.util;

import java.io.File;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

public final class XmlFiles {

	private XmlFiles() {
	}

	public static Object read(File file, Class<?> type) throws JAXBException {
		return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(file);
	}

	public static void write(Object object, File file) throws JAXBException {
		Marshaller m = JAXBContext.newInstance(object.getClass()).createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.marshal(object, file);
	}
}
