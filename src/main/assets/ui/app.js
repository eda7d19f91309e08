/* The page's logic: renders what the SS bridge tells and sends the person's taps back to it. */
'use strict';
const $ = id => document.getElementById(id);
const json = s => { try { return JSON.parse(s); } catch (e) { return null; } };

function clock(ms) {
  const s = Math.floor(ms / 1000), h = Math.floor(s / 3600), m = Math.floor(s / 60) % 60;
  const two = n => String(n).padStart(2, '0');
  return h ? h + ':' + two(m) + ':' + two(s % 60) : m + ':' + two(s % 60);
}
function size(b) {
  if (b >= 1 << 30) return (b / (1 << 30)).toFixed(2) + ' GB';
  return Math.max(1, Math.round(b / (1 << 20))) + ' MB';
}
function toast(text) {
  const t = $('toast');
  t.textContent = text;
  t.hidden = false;
  clearTimeout(toast.timer);
  toast.timer = setTimeout(() => { t.hidden = true; }, 2500);
}
function tap(id, fn) {
  $(id).addEventListener('click', () => { SS.haptic(); fn(); });
}

// ---- recording ----
function renderState(s) {
  if (!s) return;
  const ph = s.phase || 'idle';
  $('phase').textContent = ph;
  $('count').hidden = ph !== 'countdown';
  $('count').textContent = s.count;
  $('clock').textContent = clock(s.elapsedMs || 0);
  const live = ph === 'recording' || ph === 'paused';
  $('record').hidden = ph !== 'idle';
  $('pause').hidden = ph !== 'recording';
  $('resume').hidden = ph !== 'paused';
  $('stop').hidden = !(live || ph === 'countdown');
  const stats = [];
  if (s.bytes !== undefined) stats.push(size(s.bytes));
  if (s.fps !== undefined) stats.push(s.fps + ' fps');
  if (s.part > 1) stats.push('part ' + s.part);
  if (s.plan) stats.push(s.plan.w + '×' + s.plan.h + ' · ' + s.plan.fps + ' fps plan');
  if (s.free !== undefined) stats.push(size(s.free) + ' free');
  $('stats').textContent = stats.join(' · ');
  const a = s.audio;
  let levels = '';
  if (a) {
    const lv = v => v < 0 ? 'off' : Math.round(v * 100) + '%';
    levels = 'Audio ' + a.mode + ': internal ' + lv(a.levelInternal) + ', mic ' + lv(a.levelMic);
    if (a.quietSec > 5) levels += ' · internal silent for ' + a.quietSec + ' s';
    if (a.problem) levels += ' · no ' + a.problem + ' audio';
  }
  $('levels').textContent = levels;
  $('error').hidden = !s.error;
  $('error').textContent = s.error || '';
  $('saved').textContent = (s.saved || []).filter(p => p.ok)
      .map(p => 'Saved ' + clock(p.ms) + ' · ' + size(p.bytes)).join('\n');
  if (ph === 'idle' && renderState.last && renderState.last !== 'idle') loadLibrary();
  renderState.last = ph;
}
tap('record', () => SS.record());
tap('pause', () => SS.pause());
tap('resume', () => SS.resume());
tap('stop', () => SS.stop());

// ---- library ----
function loadLibrary() {
  const items = json(SS.library()) || [];
  const ul = $('library');
  ul.textContent = '';
  $('empty').hidden = items.length > 0;
  for (const v of items) {
    const li = document.createElement('li');
    const img = document.createElement('img');
    img.src = '/thumb/' + v.id;
    img.alt = '';
    const info = document.createElement('div');
    info.className = 'info';
    const name = document.createElement('div');
    name.textContent = v.name;
    const meta = document.createElement('div');
    meta.className = 'muted';
    meta.textContent = clock(v.ms) + ' · ' + size(v.bytes) + ' · ' + new Date(v.added).toLocaleString();
    const row = document.createElement('div');
    row.className = 'row';
    for (const [label, fn] of [['Play', () => SS.play(v.id)], ['Share', () => SS.share(v.id)],
        ['Rename', () => openRename(v)], ['Delete', () => SS.remove(v.id)]]) {
      const b = document.createElement('button');
      b.textContent = label;
      b.addEventListener('click', () => { SS.haptic(); fn(); });
      row.appendChild(b);
    }
    info.append(name, meta, row);
    li.append(img, info);
    ul.appendChild(li);
  }
  const free = SS.free();
  $('free').textContent = free >= 0 ? size(free) + ' free' : '';
}

let renaming = null;
function openRename(v) {
  renaming = v;
  $('renameName').value = v.name.replace(/\.mp4$/i, '');
  $('sheet').hidden = false;
}
function closeSheet() {
  renaming = null;
  $('sheet').hidden = true;
}
$('renameCancel').addEventListener('click', closeSheet);
$('renameForm').addEventListener('submit', e => {
  e.preventDefault();
  if (SS.rename(renaming.id, $('renameName').value)) {
    closeSheet();
    loadLibrary();
  } else {
    toast('That name can\'t be used.');
  }
});

// ---- settings ----
const CHOICES = {
  res: [['native', 'Native'], ['1080', '1080p'], ['720', '720p'], ['480', '480p']],
  fps: [['30', '30 fps'], ['60', '60 fps']],
  quality: [['high', 'High'], ['medium', 'Medium'], ['low', 'Low']],
  codec: [['avc', 'H.264 (AVC)'], ['hevc', 'H.265 (HEVC)']],
  audio: [['internal', 'Internal'], ['mic', 'Microphone'], ['both', 'Both'], ['none', 'None']],
  countdown: [['0', 'None'], ['3', '3 s'], ['5', '5 s'], ['10', '10 s']],
  orientation: [['auto', 'Auto'], ['portrait', 'Portrait'], ['landscape', 'Landscape']],
};
const LABELS = {
  res: 'Resolution', fps: 'Frame rate', quality: 'Quality', codec: 'Codec', audio: 'Audio',
  micGain: 'Microphone gain (%)', countdown: 'Countdown', orientation: 'Orientation',
  bubble: 'Floating bubble', bubbleHide: 'Hide bubble while recording',
  stopOnLock: 'Stop when the screen locks', shake: 'Stop on a double shake',
  pickApp: 'Choose an app to record',
};
function loadSettings() {
  const prefs = json(SS.prefs()) || {};
  const box = $('settings');
  box.textContent = '';
  for (const key of Object.keys(prefs)) {
    const row = document.createElement('label');
    row.className = 'set';
    row.append(LABELS[key] || key);
    let input;
    if (typeof prefs[key] === 'boolean') {
      input = document.createElement('input');
      input.type = 'checkbox';
      input.checked = prefs[key];
      input.addEventListener('change', () => SS.setPref(key, String(input.checked)));
    } else if (CHOICES[key]) {
      input = document.createElement('select');
      for (const [value, label] of CHOICES[key]) input.add(new Option(label, value));
      input.value = prefs[key];
      input.addEventListener('change', () => { SS.setPref(key, input.value); loadDevice(); });
    } else {
      input = document.createElement('input');
      input.type = 'number';
      input.min = 0;
      input.max = 400;
      input.step = 10;
      input.value = prefs[key];
      input.addEventListener('change', () => SS.setPref(key, input.value));
    }
    input.id = 'pref-' + key;
    row.appendChild(input);
    box.appendChild(row);
  }
}

// ---- permissions ----
const PERMS = { mic: 'Microphone', notes: 'Notifications', overlay: 'Draw over apps', videos: 'Videos' };
function renderPerms(p) {
  const box = $('perms');
  box.textContent = '';
  for (const key of Object.keys(PERMS)) {
    const row = document.createElement('div');
    row.className = 'set';
    row.append(PERMS[key] + (p && p[key] ? ' — allowed' : ' — not allowed'));
    if (!(p && p[key])) {
      const b = document.createElement('button');
      b.textContent = 'Allow';
      b.dataset.ask = key;
      row.appendChild(b);
    }
    box.appendChild(row);
  }
}
document.addEventListener('click', e => {
  const ask = e.target.dataset && e.target.dataset.ask;
  if (ask) { SS.haptic(); SS.ask(ask); }
});

// ---- device ----
function loadDevice() {
  const d = json(SS.probe());
  if (!d) return;
  const p = d.plan || {};
  const enc = d.encoders || {};
  $('device').textContent = 'Android ' + d.android + ' · ' + d.maker + ' ' + d.model
      + '\nScreen ' + d.display.w + '×' + d.display.h + ' · ' + d.display.dpi + ' dpi · '
      + Math.round(d.display.hz) + ' Hz'
      + '\nEncoders: AVC ' + (enc.avc ? 'yes' : 'no') + ', HEVC ' + (enc.hevc ? 'yes' : 'no')
      + '\nPlan: ' + p.w + '×' + p.h + ' · ' + p.fps + ' fps · ' + p.mime + ' · '
      + (p.bitRate / 1e6).toFixed(1) + ' Mbit/s';
}

// ---- updates ----
function renderUpdate(u) {
  if (!u) return;
  const text = {
    idle: '', checking: 'Checking…', current: 'You have the newest version.',
    available: 'Version ' + u.version + ' is available.',
    allow: 'Allow installing apps from this app, then come back.',
    downloading: 'Downloading… ' + u.progress + '%', installing: 'Installing…',
    confirm: 'Confirm the update on Android\'s screen.', failed: u.error || 'The update failed.',
  }[u.phase];
  $('update').textContent = text === undefined ? u.phase : text;
  $('install').hidden = u.phase !== 'available';
  $('progress').hidden = u.phase !== 'downloading';
  $('progress').firstChild.style.width = (u.progress || 0) + '%';
}
tap('check', () => SS.checkUpdate());
tap('install', () => SS.installUpdate());

// ---- report ----
tap('send', () => { toast('Sending…'); SS.sendReport(); });
tap('copy', () => SS.copyReport());

// ---- pushes from the app ----
window.onState = renderState;
window.onUpdate = renderUpdate;
window.onPerms = renderPerms;
window.onToast = toast;
window.onLibraryChanged = loadLibrary;
window.onResumeApp = () => { renderPerms(json(SS.perms())); loadLibrary(); };
window.onReport = r => toast(r === 'copied' ? 'Report copied.'
    : r ? 'Report sent. Thank you.' : 'The report couldn\'t be sent.');
window.onBack = () => {
  if (!$('sheet').hidden) { closeSheet(); return true; }
  return false;
};

document.documentElement.lang = SS.lang();
$('version').textContent = SS.version();
renderState(json(SS.state()));
loadSettings();
renderPerms(json(SS.perms()));
loadDevice();
loadLibrary();
renderUpdate(json(SS.update()));
