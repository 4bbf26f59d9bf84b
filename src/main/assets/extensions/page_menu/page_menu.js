// Tells the app when the page's own context menu is asked for, and passes on links to open in a new tab.
const send = (message) => browser.runtime.sendNativeMessage("rembrowse_page_menu", message);

document.addEventListener("contextmenu", (event) => {
  if (event.defaultPrevented || event.target.closest("a[href], img, video, audio")) return;
  send({ type: "pageMenu" });
});

document.addEventListener("auxclick", (event) => {
  const link = event.button === 1 && event.target.closest("a[href]");
  if (!link) return;
  event.preventDefault();
  send({ type: "openLink", url: link.href, foreground: event.shiftKey });
});
