package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.AppUtil;

import org.w3c.dom.Element;

import java.math.BigDecimal;

/**
 * Representation of an object.
 */
final class ServiceItem extends StoredItem
{
    /**
     * Object byte array content.
     */
    private final byte[] data;

    /**
     * Object string content.
     */
    private String content;

    /**
     * Creates a new service object instance.
     *
     * @param store Database object browser.
     * @param rowId Row identifier.
     * @param name  Object name.
     * @param data  Byte array content.
     */
    ServiceItem(ObjectBrowser store, BigDecimal rowId, String name, byte[] data)
    {
        super(store, rowId, name);

        this.data = data;
    }

    /**
     * Returns the byte array content.
     *
     * @return Byte array content.
     */
    final byte[] getScale()
    {
        return this.data;
    }

    /**
     * Returns the XML string representation of the object.
     *
     * @return Returns the XML string representation of the object.
     * @throws Exception If the action cannot be completed.
     */
    @Override
    final String getUrl() throws Exception
    {
        // The stored bytes are parsed and rendered as text only on first use, and the result is
        // cached.
        if (this.content == null)
        {
            // A parse failure propagates and leaves content null, so the next call tries again.
            Element root = AppUtil.parseXml(this.data);

            this.content = AppUtil.toText(root);
        }

        return this.content;
    }
}
