/*
 * Rename outcome with no fields of its own; what it reports comes from ProcedureResult.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectRenResult")
public class ObjectRenResult
    extends ProcedureResult
{


}
