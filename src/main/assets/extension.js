(function () {
    var white = "{{WHITE}}";
    var black = "{{BLACK}}";
    {{DEBUG}}console.log("extension: white=" + white + " black=" + black);
    if (window.adlessPopupBlocker || white === location.hostname) return;
    window.adlessPopupBlocker = true;
    // Pop-ups opened by the page are refused and reported to the app
    window.open = function (url) {
        {{DEBUG}}console.log("extension: pop-up blocked " + url);
        {{BRIDGE}}.popupBlocked(String(url));
        return null;
    };
})();
