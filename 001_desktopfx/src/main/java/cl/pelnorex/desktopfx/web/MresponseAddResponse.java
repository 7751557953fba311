/*
 * Response wrapper for adding a multicast response, holding one MresponseAddResult that stays null
 * when the reply lacks that element; it has no logic beyond get and set.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mresponseAddResponse", propOrder = {
    "mresponseAddResult"
})
public class MresponseAddResponse {

    protected MresponseAddResult mresponseAddResult;

    public MresponseAddResult getMresponseAddResult() {
        return mresponseAddResult;
    }

    public void setMresponseAddResult(MresponseAddResult value) {
        this.mresponseAddResult = value;
    }

}
