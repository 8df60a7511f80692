<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Client not started</title></head>
<body>
<h1>Client not started</h1>
<p>The client could not be started: no launch is waiting for it. Launch the application again.</p>
</body>
</html>
