package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.AppUtil;

import java.math.BigDecimal;
import java.util.Properties;

/**
 * Representation of an object.
 */
final class PropertiesItem extends StoredItem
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
     * Creates a new properties object instance.
     *
     * @param store Database object browser.
     * @param rowId Row identifier.
     * @param name  Object name.
     * @param data  Byte array content.
     */
    PropertiesItem(ObjectBrowser store, BigDecimal rowId, String name, byte[] data)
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
     * Returns the string representation of the object.
     *
     * @return String representation.
     * @throws Exception If the action cannot be completed.
     */
    @Override
    final String getUrl() throws Exception
    {
        // The stored bytes are converted only on first request, and the text is cached for later
        // calls and exports.
        if (this.content == null)
        {
            // This cast throws ClassCastException if toProperties yields anything other than
            // Properties.
            Properties props = (Properties) AppUtil.toProperties(this.data);

            this.content = AppUtil.fromProperties(props);
        }

        return this.content;
    }
}
