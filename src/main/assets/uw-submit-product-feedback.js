// uw-submit-product-feedback: a form whose feedback is posted to the gateway through the app's
// bridge (UnifyMobile in uw.html); the feedbackSent event tells the app once it was accepted.
class UwSubmitProductFeedback extends HTMLElement {
    connectedCallback() {
        this.innerHTML =
            '<form>' +
            '<label for="feedback-message">Feedback</label><br>' +
            '<textarea id="feedback-message" rows="6" style="width: 100%" required></textarea><br>' +
            '<button type="submit">Versturen</button>' +
            '<p class="feedback-status"></p>' +
            '</form>';
        this.querySelector('form').addEventListener('submit', (event) => {
            event.preventDefault();
            this.submit();
        });
    }

    submit() {
        const status = this.querySelector('.feedback-status');
        const feedback = {
            project_uuid: this.getAttribute('project-uuid'),
            employee_id: Number(this.getAttribute('employee-id')),
            submitter_name: this.getAttribute('submitter-name'),
            submitter_email: this.getAttribute('submitter-email'),
            application_path: this.getAttribute('application-path'),
            application_version: this.getAttribute('application-version'),
            conceptual_path: this.getAttribute('conceptual-path'),
            message: this.querySelector('textarea').value
        };
        status.textContent = '';
        UnifyMobile.request(
            'POST',
            'file:///gateway/api/v0/product_feedback/feedback',
            JSON.stringify(feedback),
            { 'Accept': 'application/json' }
        ).then((response) => {
            if (response.status >= 200 && response.status < 300) {
                UnifyMobile.sendEvent('feedbackSent', null);
            } else {
                status.textContent = 'Versturen is mislukt (' + response.status + ').';
            }
        });
    }
}

customElements.define('uw-submit-product-feedback', UwSubmitProductFeedback);
