package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.DesktopLicense;
import cl.pelnorex.desktopfx.i18n.I18n;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * License of the desktop, as the configuration carries it: "desktopfx.license.title", "desktopfx.license.company"
 * and "desktopfx.license.expiration" (yyyy-MM-dd, the last valid day). A missing or expired license is recorded
 * as an error, which {@link #throwIfError()} throws before the desktop starts.
 */
final class LicenseData implements DesktopLicense {

	private static final int warningDays = 30;

	private final String title;
	private final String company;
	private final String message;
	private final long expiration;
	private final String error;

	private LicenseData(String title, String company, String message, long expiration, String error) {
		this.title = title;
		this.company = company;
		this.message = message;
		this.expiration = expiration;
		this.error = error;
	}

	/**
	 * Reads the license from the configuration. It never throws: a missing or expired license is recorded as the error.
	 *
	 * @param config the desktop configuration
	 * @return the license data
	 */
	static LicenseData fromConfig(PropertyConfig config) {
		final String title = config.getString("desktopfx.license.title", "PELNOREX DesktopFX");
		final String company = Common.trimOrNull(config.getString("desktopfx.license.company"));
		final String until = Common.trimOrNull(config.getString("desktopfx.license.expiration"));
		if (company == null || until == null) {
			return new LicenseData(title, company, null, 0L, I18n.i18n("DesktopFX license is missing"));
		}
		final LocalDate lastDay;
		try {
			lastDay = LocalDate.parse(until);
		}
		catch (DateTimeParseException e) {
			return new LicenseData(title, company, null, 0L, I18n.i18n("DesktopFX license is invalid"));
		}
		final long expiration = lastDay.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		final long days = ChronoUnit.DAYS.between(LocalDate.now(), lastDay) + 1;
		if (days <= 0) {
			return new LicenseData(title, company, null, expiration, I18n.i18n("DesktopFX license expired on %s", until));
		}
		String message = null;
		if (days <= warningDays) {
			message = (days == 1) ? I18n.i18n("License expires in 1 day") : I18n.i18n("License expires in %d days", days);
		}
		return new LicenseData(title, company, message, expiration, null);
	}

	/**
	 * Throws the license error, if any, with no stack trace: the message is for the user.
	 */
	void throwIfError() {
		if (error != null) {
			final RuntimeException exception = new RuntimeException(error);
			exception.setStackTrace(new StackTraceElement[0]);
			throw exception;
		}
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getCompany() {
		return company;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public long getExpiration() {
		return expiration;
	}

}
