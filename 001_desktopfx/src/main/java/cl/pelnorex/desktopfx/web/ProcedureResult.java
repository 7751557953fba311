/*
 * Abstract base for the web service result types. @XmlSeeAlso makes JAXB load each listed subclass
 * together with this class, so a field typed ProcedureResult can be read or written as any of
 * those subclasses.
 */
package cl.pelnorex.desktopfx.web;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcedureResult")
@XmlSeeAlso({
	EmailSetResult.class,
	LoginCheckResult.class,
	LoginProfsResult.class,
	LoginResult.class,
	LogoutResult.class,
	MresponseAddResult.class,
	MulticastDirResult.class,
	MulticastGetResult.class,
	ObjectDelResult.class,
	ObjectDirResult.class,
	ObjectGetResult.class,
	ObjectRenResult.class,
	ObjectSetResult.class,
	StartupResult.class,
	WordSetResult.class
})
public abstract class ProcedureResult implements Serializable {

	private static final long serialVersionUID = 1L;
}
