<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<%-- Help contents of the desktop (menu Help > Help Contents opens help/index.jsp?locale=...) --%>
<html>
<head><title>PELNOREX DesktopFX Help</title></head>
<body>
<h1>PELNOREX DesktopFX</h1>
<dl>
<dt>Desktop</dt><dd>Change the e-mail address or the password, rename the workstation, lock the desktop, set the auto-lock time, log out or exit.</dd>
<dt>View</dt><dd>Show or hide the menu bar, the icon bar, the page bar, the task menu and the status bar; full screen (F11) and full task face (F12).</dd>
<dt>Tasks</dt><dd>Configure the favorite tasks of the icon bar, list the active tasks, bring a task to the front.</dd>
<dt>Page</dt><dd>New, open, close, save as, rename and delete pages of tasks; mosaic and cascade of the task windows.</dd>
<dt>Help</dt><dd>These contents, copy the credentials, open the desktop folder, the logs of web services, NetServer and NetSwitch, about the desktop.</dd>
</dl>
</body>
</html>
