DemoContact.countContacts = function(params) {
  var o = this.getGrant().getTmpObject('DemoContact');
  o.resetFilters(); o.setFieldFilter('dmc_code', 'HK%');
  var n = o.search().size();
  o.resetValues(); o.setFieldValue('dmc_code', 'CRON' + n); o.setFieldValue('dmc_name', n + ' contacts'); o.create();
  return 'Counted ' + n;
};
DemoContact.docuSign = function(doc) {
  this.resetValues(); this.setFieldValue('dmc_code', 'DS-' + doc.status); this.setFieldValue('dmc_name', doc.envelopeId);
  this.setFieldValue('dmc_email', doc.documentNames.get(0)); this.create();
};
