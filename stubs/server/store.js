// State of the chat server stand-in: one JSON file (DATA), made from seed.json when it is missing,
// and written back whole after every change.
const fs = require('fs');
const path = require('path');

function open(file) {
  if (!fs.existsSync(file)) {
    fs.mkdirSync(path.dirname(file), { recursive: true });
    fs.copyFileSync(path.join(__dirname, 'seed.json'), file);
  }
  const db = JSON.parse(fs.readFileSync(file, 'utf8'));
  const save = () => {
    fs.writeFileSync(file + '.tmp', JSON.stringify(db, null, 1));
    fs.renameSync(file + '.tmp', file);
  };
  return { db, save };
}

module.exports = { open };
