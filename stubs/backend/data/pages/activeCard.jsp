<!DOCTYPE html>
<!-- Stand-in for the server's card page: the card number is posted to /card/activate; once activated the app is told. -->
<html><head><meta charset="utf-8"><title>激活课程</title></head>
<body><h3>激活课程</h3>
<p><input id="card" placeholder="卡号"> <button onclick="activate()">激活</button></p>
<p id="msg"></p>
<script>
// posts the card number with the token this page was opened with; the app fetches its courses again once it is activated
function activate() {
	var token = (location.search.match(/[?&]token=([^&]*)/) || [])[1];
	var xhr = new XMLHttpRequest();
	xhr.open('POST', '/card/activate');
	xhr.setRequestHeader('Authorization', 'oauth2 ' + token);
	xhr.onload = function () {
		var answer = JSON.parse(xhr.responseText);
		if (answer.success) {
			window.leiapp.onActivateCourseOK();
		} else {
			document.getElementById('msg').textContent = answer.err_msg;
		}
	};
	xhr.send(JSON.stringify({card: document.getElementById('card').value}));
}
</script></body></html>
