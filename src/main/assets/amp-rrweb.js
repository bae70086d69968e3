// Records the page for session replay: a meta event and a full snapshot of the document, then one
// incremental snapshot per batch of DOM changes, each handed to the native recorder as rrweb JSON.
(function () {
  var bridge = window.AmplitudeNativeSessionReplay;
  if (!bridge || window.__ampReplayStarted) return true;
  window.__ampReplayStarted = true;
  var nextId = 1, ids = new WeakMap();
  function idOf(node) { if (!ids.has(node)) ids.set(node, nextId++); return ids.get(node); }
  function serialize(node) {
    var s = { id: idOf(node), type: node.nodeType === 9 ? 0 : node.nodeType === 3 ? 3 : 2 };
    if (node.nodeType === 3) { s.textContent = node.textContent; return s; }
    if (node.nodeType === 1) {
      s.tagName = node.tagName.toLowerCase();
      s.attributes = {};
      for (var i = 0; i < node.attributes.length; i++) s.attributes[node.attributes[i].name] = node.attributes[i].value;
    }
    s.childNodes = [];
    node.childNodes.forEach(function (c) { if (c.nodeType === 1 || c.nodeType === 3) s.childNodes.push(serialize(c)); });
    return s;
  }
  function record(type, data) { bridge.record(JSON.stringify({ type: type, timestamp: Date.now(), data: data })); }
  record(4, { href: location.href, width: innerWidth, height: innerHeight });
  record(2, { node: serialize(document), initialOffset: { left: scrollX, top: scrollY } });
  new MutationObserver(function (mutations) {
    var adds = [], removes = [], attributes = [], texts = [];
    mutations.forEach(function (m) {
      if (m.type === 'childList') {
        m.addedNodes.forEach(function (n) { adds.push({ parentId: idOf(m.target), nextId: n.nextSibling ? idOf(n.nextSibling) : null, node: serialize(n) }); });
        m.removedNodes.forEach(function (n) { removes.push({ parentId: idOf(m.target), id: idOf(n) }); });
      } else if (m.type === 'attributes') {
        var a = {}; a[m.attributeName] = m.target.getAttribute(m.attributeName);
        attributes.push({ id: idOf(m.target), attributes: a });
      } else texts.push({ id: idOf(m.target), value: m.target.textContent });
    });
    record(3, { source: 0, adds: adds, removes: removes, attributes: attributes, texts: texts });
  }).observe(document, { childList: true, subtree: true, attributes: true, characterData: true });
  return true;
})();
