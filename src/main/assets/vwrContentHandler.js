// Wait-room content handler, injected into the queue server's page: the app calls these functions
// to fill the page's elements, and the page's close button calls the app's "Android" bridge.
function vwrSet(id, text) {
  var el = document.getElementById(id);
  if (el) el.textContent = text;
}
function setVWRControlType(type) { document.documentElement.setAttribute('data-vwr-type', type); }
function setVWRErrorType(type) { document.documentElement.setAttribute('data-vwr-error', type); }
function setVWRMetrics(waitTime, progressRate, aheadWait, behindWait) {
  vwrSet('vwr-wait-time', waitTime);
  vwrSet('vwr-ahead', aheadWait);
  vwrSet('vwr-behind', behindWait);
  var bar = document.getElementById('vwr-progress');
  if (bar) bar.style.width = progressRate + '%';
}
function setCountdown(days, hours, minutes, seconds) {
  vwrSet('vwr-countdown', days + 'd ' + hours + ':' + minutes + ':' + seconds);
}
function setEventTime(eventTime) { vwrSet('vwr-event-time', eventTime); }
function setLiveMessage(message) { vwrSet('vwr-live-message', message); }
document.addEventListener('DOMContentLoaded', function () {
  var close = document.getElementById('vwr-close');
  if (close) close.onclick = function () {
    try { Android.onCloseClicked(location.href); } catch (e) { Android.onCloseClicked(); }
  };
});
