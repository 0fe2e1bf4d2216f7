(function () {
    var elements = document.getElementsByName("{{ELEMENT_NAME}}");
    for (var i = 0; i < elements.length; i++) {
        elements[i].value = "{{TEXT_INJECT}}";
    }
})();
