// Reports the size of an extension's popup page, so the app can size the popup to its content.
if (location.protocol === "moz-extension:") {
  const report = () => browser.runtime.sendNativeMessage("rembrowse", {
    type: "popupSize",
    extensionId: location.host,
    width: document.documentElement.scrollWidth,
    height: document.documentElement.scrollHeight,
  });
  new ResizeObserver(report).observe(document.documentElement);
}
