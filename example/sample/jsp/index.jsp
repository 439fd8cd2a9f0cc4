<%@ page contentType="text/html" %>
<html>
<head>
    @IncludeJS js/util.js js/app.js
    @IncludeCSS css/site.css css/print.css
</head>
<body>Hello</body>
</html>
