window.onload = function () { $("main").focus(); };
