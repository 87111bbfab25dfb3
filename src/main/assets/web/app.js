'use strict';
const $ = (id) => document.getElementById(id);
const pending = new Map();
let saved = JSON.parse(localStorage.getItem('subscription') || '{"Source":"","Profiles":[]}');
let selected = localStorage.getItem('selected') || '';
let latency = {};
let connectedToken = '';

// Sends one command to TeldaFenNative; the teldafen-native-reply event settles it.
function request(command, payload) {
  const id = crypto.randomUUID();
  return new Promise((resolve, reject) => {
    pending.set(id, { resolve, reject });
    TeldaFenNative.request(id, command, JSON.stringify(payload || {}));
  });
}
window.addEventListener('teldafen-native-reply', (event) => {
  const reply = pending.get(event.detail.Identifier);
  if (!reply) return;
  pending.delete(event.detail.Identifier);
  if (event.detail.Error) reply.reject(new Error(event.detail.Error));
  else reply.resolve(event.detail.Value);
});
function run(promise) {
  $('error').textContent = '';
  return promise.catch((error) => { $('error').textContent = error.message; });
}

function render() {
  $('link').value = $('link').value || saved.Source;
  const list = $('profiles');
  list.textContent = '';
  for (const profile of saved.Profiles) {
    const item = document.createElement('li');
    const label = document.createElement('label');
    const radio = document.createElement('input');
    radio.type = 'radio';
    radio.name = 'profile';
    radio.checked = profile.Token === selected;
    radio.onchange = () => { selected = profile.Token; localStorage.setItem('selected', selected); };
    const result = latency[profile.Token];
    label.append(radio, ' ' + profile.Name + (result ? ' — ' + result.s_Status
      + (result.s_Milliseconds === null ? '' : ' ' + result.s_Milliseconds + ' мс') : ''));
    item.append(label);
    list.append(item);
  }
}
function store(source, profiles) {
  saved = { Source: source, Profiles: profiles };
  localStorage.setItem('subscription', JSON.stringify(saved));
  latency = {};
  if (!profiles.some((profile) => profile.Token === selected)) selected = profiles.length ? profiles[0].Token : '';
  localStorage.setItem('selected', selected);
  render();
}

$('paste').onclick = () => run(request('ReadClipboard').then((text) => { $('link').value = text.trim(); }));
$('import').onclick = () => {
  const source = $('link').value.trim();
  run(request('ImportSubscription', { Source: source }).then((profiles) => store(source, profiles)));
};
$('remove').onclick = () => run(request('RemoveSubscription', { Source: saved.Source })
  .then(() => { $('link').value = ''; store('', []); }));
$('probe').onclick = () => run((async () => {
  const tokens = saved.Profiles.map((profile) => profile.Token);
  for (let start = 0; start < tokens.length; start += 6) {
    const batch = tokens.slice(start, start + 6);
    const results = await request('ProbeLatency', { Tokens: batch });
    batch.forEach((token, index) => { latency[token] = results[index]; });
    render();
  }
})());
$('connect').onclick = () => run(request('Connect', { Token: selected }));
$('disconnect').onclick = () => run(request('Disconnect'));

// QR codes are read by the WebView's own BarcodeDetector, where it has one.
function decode(source) {
  if (!('BarcodeDetector' in window)) return Promise.reject(new Error('QR-коды не поддерживаются.'));
  return new BarcodeDetector({ formats: ['qr_code'] }).detect(source).then((codes) => codes.length ? codes[0].rawValue : null);
}
$('qr-file').onchange = () => {
  const file = $('qr-file').files[0];
  if (file) run(createImageBitmap(file).then(decode).then((text) => {
    if (!text) throw new Error('QR-код не найден.');
    $('link').value = text;
  }));
};
$('qr-camera').onclick = () => run(navigator.mediaDevices.getUserMedia({ video: { facingMode: 'environment' } })
  .then(async (stream) => {
    const video = $('video');
    video.hidden = false;
    video.srcObject = stream;
    await video.play();
    try {
      for (let text = null; !text; await new Promise((resolve) => setTimeout(resolve, 300))) {
        text = await decode(video);
        if (text) $('link').value = text;
      }
    } finally {
      stream.getTracks().forEach((track) => track.stop());
      video.hidden = true;
    }
  }));

function showState(state) {
  $('state').textContent = state.State + (state.Error ? ' — ' + state.Error : '');
  if (state.State !== 'connected') {
    connectedToken = '';
    $('exit').textContent = '—';
    $('country').textContent = '';
  } else if (state.Token !== connectedToken) {
    connectedToken = state.Token;
    run(request('GetExitAddress', { Token: state.Token }).then(async (exit) => {
      $('exit').textContent = exit.ExitAddress;
      const place = await request('GetLocationGeography', { Address: exit.ExitAddress });
      $('country').textContent = place.s_CountryCode;
    }));
  }
}
window.addEventListener('teldafen-vpn-state', (event) => showState(event.detail));
render();
run(request('GetState').then(showState));
